/*
 * Stand-in for ToBmp.Wlt, the vendor's native WLT photo decoder (a JNI library) used by
 * com.brilavex.BtReaderClient.GetPic/GetPicByBuff. The real decoder only works with a valid licence:
 * the licence file (Termb.Lic) and the code made by MakeCode. That check stays in force: this
 * build ships no licence file and makes no code, and the stand-in has no decoder behind it, so it
 * answers the decoder's licence failure. The card's text fields are not affected.
 * Only the members the project calls.
 */
package ToBmp;

import java.io.File;

public class Wlt {

	/** Result code: the .wlt photo file could not be read. */
	public static final int ERR_WLT_FILE = -1;
	/** Result code: no licence file at the given path. */
	public static final int ERR_NO_LICENCE = -2;
	/** Result code: the licence is not valid for this decoder and code. */
	public static final int ERR_LICENCE = -3;

	/** Decodes the wlt bytes into a bitmap in bmpBuff; returns 1 on success. */
	public int GetBmpByBuff(byte[] wltBuff, String code, String licFile, byte[] bmpBuff) {
		return checkLicence(code, licFile);
	}

	/** Decodes the wlt file into a .bmp beside it; returns 1 on success. */
	public int GetBmp(String wltFile, String code, String licFile) {
		if (!new File(wltFile).isFile()) {
			return ERR_WLT_FILE;
		}
		return checkLicence(code, licFile);
	}

	private int checkLicence(String code, String licFile) {
		if (licFile == null || !new File(licFile).isFile()) {
			return ERR_NO_LICENCE;
		}
		return ERR_LICENCE;
	}
}
