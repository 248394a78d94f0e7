/*
 * Fills OUT_DIR with a fresh copy of RES_DIR and collects every resource declared there as a
 * "type/name" key. Each key is then looked up among the hex ids read from R_JAVA. Every non-id
 * resource that is found becomes a public element carrying that id. Every R.id entry is written
 * both to ids.xml and as a public element. A collected resource that R_JAVA lacks raises an
 * exception before either XML file is written.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/** java build/GenPublic.java R_JAVA RES_DIR OUT_DIR: copies RES_DIR to OUT_DIR and writes
 *  OUT_DIR/values/public.xml and ids.xml, so that every resource written in RES_DIR gets the id
 *  that the first commit's R.java gives it. A resource that R.java does not name stops the build. */
public class GenPublic {
  public static void main(String[] args) throws IOException {
    // Sorted, so the generated files list entries in key order; keys look like "string/app_name".
    Map<String, String> ids = new TreeMap<>();
    // The nested class being read: each hex int field is filed under the nearest preceding class
    // line.
    String type = null;
    for (String line : Files.readAllLines(Paths.get(args[0]))) {
      Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
      if (c.find()) { type = c.group(1); continue; }
      Matcher f = Pattern.compile("static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);").matcher(line);
      if (f.find() && type != null && !type.equals("styleable")) ids.put(type + "/" + f.group(1), f.group(2));
    }
    Path res = Paths.get(args[1]), out = Paths.get(args[2]);
    if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
      // Children sort after their parents, so the reversed walk deletes files before their
      // folders. Without emptying OUT_DIR first, Files.copy below would fail on targets that
      // already exist.
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    Map<String, String> found = new TreeMap<>(); // type/R name -> resource name
    Pattern valueItem = Pattern.compile("<(string|color|dimen|style|string-array|integer-array|array|bool|integer|attr|drawable|item|plurals)\\b([^>]*)>");
    Pattern nameAttr = Pattern.compile("\\bname=\"([^\"]+)\""), typeAttr = Pattern.compile("\\btype=\"([^\"]+)\"");
    try (Stream<Path> s = Files.walk(res)) {
      for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path target = out.resolve(res.relativize(p));
        Files.createDirectories(target.getParent());
        Files.copy(p, target);
        // The type comes from the folder name before any qualifier: "drawable-hdpi" gives
        // "drawable", and "values-zh" gives "values".
        String dir = p.getParent().getFileName().toString().split("-")[0];
        String file = p.getFileName().toString();
        // File resources are named by the file name minus its extension, with ".9.png" counted as
        // one extension: "btn.9.png" gives "btn".
        if (!dir.equals("values")) { String n = file.replaceAll("(\\.9)?\\.[^.]+$", ""); found.put(dir + "/" + n, n); continue; }
        String text = Files.readString(p).replaceAll("(?s)<!--.*?-->", "");
        // Unwraps declare-styleable so the attr elements inside it are still collected.
        text = text.replaceAll("(?s)<declare-styleable[^>]*>(.*?)</declare-styleable>", "$1");
        Matcher m = valueItem.matcher(text);
        while (m.find()) {
          Matcher n = nameAttr.matcher(m.group(2));
          if (!n.find() || n.group(1).startsWith("android:")) continue;
          String t = m.group(1);
          // An item counts only if it has a type attribute, which replaces the tag name: <item
          // type="id" name="x"/> gives "id/x".
          if (t.equals("item")) { Matcher ty = typeAttr.matcher(m.group(2)); if (!ty.find()) continue; t = ty.group(1); }
          if (t.endsWith("array")) t = "array";
          // R.java turns dots into underscores, so style "Theme.App" is looked up as
          // "style/Theme_App" but written with its own name.
          found.put(t + "/" + n.group(1).replace('.', '_'), n.group(1));
        }
      }
    }
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    StringBuilder idx = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    List<String> unknown = new ArrayList<>();
    for (Map.Entry<String, String> r : found.entrySet()) {
      // Ids are all pinned from R.java in the next loop instead.
      if (r.getKey().startsWith("id/")) continue;
      String id = ids.get(r.getKey());
      if (id == null) { unknown.add(r.getKey()); continue; }
      String[] tn = r.getKey().split("/");
      pub.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(r.getValue()).append("\" id=\"").append(id).append("\"/>\n");
    }
    for (Map.Entry<String, String> e : ids.entrySet()) {
      if (!e.getKey().startsWith("id/")) continue;
      String name = e.getKey().substring(3);
      idx.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
      pub.append("  <public type=\"id\" name=\"").append(name).append("\" id=\"").append(e.getValue()).append("\"/>\n");
    }
    if (!unknown.isEmpty()) throw new IllegalStateException("resources that R.java does not name: " + unknown);
    Files.createDirectories(out.resolve("values"));
    Files.writeString(out.resolve("values/public.xml"), pub.append("</resources>\n"));
    Files.writeString(out.resolve("values/ids.xml"), idx.append("</resources>\n"));
    System.out.println("GenPublic: pinned " + found.size() + " resources and every R.id in " + out);
  }
}
