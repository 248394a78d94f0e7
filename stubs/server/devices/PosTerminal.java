/*
 * Stands in for a POS terminal's contactless card field, as the terminal SDK's com.pos.sdk.card.PosCardManager
 * drives it (the stubs/sdk stand-in is a terminal with nothing in its field): a shadow of PosCardManager where a
 * test lays an ID card in the field (place). resetCard powers a card in the field up (0, or -1 with none);
 * transmitApduToCard hands the command to the card's chip (IdCardChip) and puts its answer in rspData.buffer
 * (0), or answers -1 with no card; removeCard powers it down (0). Tests install it with
 * @Config(shadows = PosTerminal.class).
 */
package devices;

import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(PosCardManager.class)
public class PosTerminal {
    private static volatile Card inField;

    /** Lays a card in the field; null takes it away. */
    public static void place(Card card) {
        inField = card;
    }

    @Implementation
    protected int resetCard() {
        return inField == null ? PosCardManager.RESULT_NO_CARD : PosCardManager.RESULT_OK;
    }

    @Implementation
    protected int removeCard(Bundle bundle) {
        return PosCardManager.RESULT_OK;
    }

    @Implementation
    protected int transmitApduToCard(byte[] apdu, int apduLen, PosByteArray rspLen, PosByteArray rspData) {
        Card card = inField;
        if (card == null) return PosCardManager.RESULT_NO_CARD;
        rspData.buffer = IdCardChip.answer(card, Arrays.copyOf(apdu, apduLen));
        return PosCardManager.RESULT_OK;
    }
}
