/*
 * Extracts every entry of a jar into a subfolder named after the given name, XOR-decoding each
 * entry's bytes with a numeric key, then writes a JSON list of the entry names beside that
 * subfolder. main checks the arguments and builds the object, and the constructor does all the
 * work in a fixed order: open the jar, extract entries to disk while filling the manifest, close
 * the jar, then save the manifest. The manifest list is the state shared between loadJar, which
 * fills it, and saveManifest, which reads it.
 */
package me.mat.jar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUnWrapper {

  private static final Gson GSON = new GsonBuilder().serializeNulls().create();

  private final List<String> manifest = new ArrayList<>();
  private final File dumpDir;
  private final int key;

  private JarFile jarFile;

  /**
   * If the jar cannot be opened, it returns before any extraction, so neither entries nor a
   * manifest file are written. The JSON file goes in the outer folder, not in the per-name
   * subfolder.
   */
  private JarUnWrapper(File dumpDir, File file, String name, int key) {
    this.dumpDir = new File(dumpDir, name);
    this.key = key;
    try {
      this.jarFile = new JarFile(file);
    } catch (IOException e) {
      System.err.println("Invalid jar file");
      return;
    }
    this.loadJar();
    try {
      this.jarFile.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.saveManifest(new File(dumpDir, name + ".json"));
  }

  private void saveManifest(File file) {
    try (FileWriter fw = new FileWriter(file)) {
      JsonArray array = new JsonArray();
      this.manifest.forEach(s -> {
        JsonObject object = new JsonObject();
        object.addProperty("name", s);
        array.add(object);
      });
      fw.write(GSON.toJson(array));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void loadJar() {
    this.dumpDir.mkdirs();
    Enumeration<JarEntry> enumeration = this.jarFile.entries();
    while (enumeration.hasMoreElements()) {
      JarEntry jarEntry = enumeration.nextElement();
      String name = jarEntry.getName();
      File target = new File(this.dumpDir, name);
      try {
        // Entries whose paths resolve outside the subfolder are skipped. For example, entry
        // "../y/a" under /out/x becomes /out/y/a, which lacks the /out/x/ prefix.
        if (!this.isInsideDumpDir(target)) {
          System.err.println("Skipping entry outside of extraction folder: " + name);
          continue;
        }
      } catch (IOException e) {
        e.printStackTrace();
        continue;
      }
      if (name.contains("/")) {
        String packageName = name.substring(0, name.lastIndexOf("/"));
        File parent = new File(this.dumpDir, packageName);
        if (!parent.exists()) {
          parent.mkdirs();
        }
      }
      // The name is recorded before the write, so it appears in the manifest even if writing the
      // entry fails.
      this.manifest.add(name);
      try (InputStream in = this.jarFile.getInputStream(jarEntry)) {
        this.write(target, read(in));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private boolean isInsideDumpDir(File file) throws IOException {
    // The trailing separator stops a sibling folder such as /out/xy from matching /out/x.
    String base = this.dumpDir.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  private byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) {
      // A key of -1 means the entries are stored without XOR encoding
      if (this.key != -1) {
        for (int i = 0; i < buffer.length; i++) {
          // The compound assignment narrows to byte, so only the low eight bits of the key take
          // effect. Bytes past read are XORed too, but they are never written.
          buffer[i] ^= key;
        }
      }
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  void write(File file, byte[] bytes) {
    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(bytes);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    if (args.length < 4) {
      System.out.println("<extraction_folder> <jar_file> <name> <encryption_key>");
      return;
    }
    File dumpFile = new File(args[0]);
    if (!dumpFile.exists()) {
      dumpFile.mkdirs();
    }
    File jarFile = new File(args[1]);
    if (!jarFile.exists()) {
      System.err.println("Jar file does not exist!");
      return;
    }
    int key;
    try {
      // Any int is accepted. For example, 256 has zero low bits, so it leaves the bytes unchanged,
      // just like 0.
      key = Integer.parseInt(args[3]);
    } catch (NumberFormatException e) {
      System.err.println("Invalid encryption key (must be a number)");
      return;
    }
    new JarUnWrapper(dumpFile, jarFile, args[2], key);
  }

}
