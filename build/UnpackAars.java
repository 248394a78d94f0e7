import java.io.*;
import java.nio.file.*;
import java.util.Collections;
import java.util.zip.*;

/** java build/UnpackAars.java AAR_DIR OUT_DIR [AAR_DIR OUT_DIR ...]: writes the .class files of
 *  classes.jar and libs/*.jar of every *.aar in AAR_DIR into OUT_DIR (no Maven unarchiver knows
 *  "aar"). Class files already there with the same size are left alone, so mtimes stay stable. */
public class UnpackAars {
  public static void main(String[] args) throws IOException {
    for (int i = 0; i + 1 < args.length; i += 2) {
      Path dir = Paths.get(args[i]), out = Paths.get(args[i + 1]).toAbsolutePath().normalize();
      if (!Files.isDirectory(dir)) continue;
      int n = 0;
      try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
        for (Path aar : aars) {
          try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
              String name = e.getName();
              if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
              try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                  if (c.isDirectory() || !c.getName().endsWith(".class")) continue;
                  Path target = out.resolve(c.getName()).normalize();
                  if (!target.startsWith(out)) throw new IOException("bad entry " + c.getName());
                  byte[] bytes = in.readAllBytes();
                  if (Files.isRegularFile(target) && Files.size(target) == bytes.length) continue;
                  Files.createDirectories(target.getParent());
                  Files.write(target, bytes);
                  n++;
                }
              }
            }
          }
        }
      }
      System.out.println("UnpackAars: wrote " + n + " classes from " + dir + " to " + out);
    }
  }
}
