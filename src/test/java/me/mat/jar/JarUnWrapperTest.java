/*
 * Exercises JarUnWrapper.main, which takes an output folder, a jar, a name and a key, and writes
 * each jar entry XOR-decoded under folder/name plus a folder/name.json list of entry names. Each
 * test builds a throwaway jar in a TemporaryFolder with the jar helper, runs main, then reads the
 * files back. The tests cover decoding order, the -1 key, entries that resolve outside the folder,
 * and bad arguments.
 */
package me.mat.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarUnWrapperTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Builds a jar whose entries each hold their own name as UTF-8, XORed byte by byte with key, so
   * a correct decode yields the entry name again.
   */
  private File jar(int key, String... names) throws IOException {
    File file = this.temp.newFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
      for (String name : names) {
        out.putNextEntry(new JarEntry(name));
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
          // With key 42, 't' (116) is stored as 116 ^ 42 = 94, and XOR with 42 again restores 116.
          bytes[i] ^= key;
        }
        out.write(bytes);
      }
    }
    return file;
  }

  private String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void extractsDecodedEntriesAndListsThemInJarOrder() throws IOException {
    File out = new File(this.temp.getRoot(), "out");
    File jar = this.jar(42, "top.txt", "pkg/inner.txt");
    JarUnWrapper.main(new String[] {out.getPath(), jar.getPath(), "demo", "42"});
    assertEquals("top.txt", this.read(new File(out, "demo/top.txt")));
    assertEquals("pkg/inner.txt", this.read(new File(out, "demo/pkg/inner.txt")));
    // The JSON order must match the order the entries were put into the jar, not sorted order.
    assertEquals("[{\"name\":\"top.txt\"},{\"name\":\"pkg/inner.txt\"}]",
        this.read(new File(out, "demo.json")));
  }

  @Test
  public void keyMinusOneWritesBytesAsStored() throws IOException {
    File out = new File(this.temp.getRoot(), "out");
    // Key 0 leaves the bytes unchanged, so the stored content is already the plain name that -1
    // must write back untouched.
    File jar = this.jar(0, "a.bin");
    JarUnWrapper.main(new String[] {out.getPath(), jar.getPath(), "demo", "-1"});
    assertEquals("a.bin", this.read(new File(out, "demo/a.bin")));
  }

  @Test
  public void entryOutsideTheFolderIsNeitherWrittenNorListed() throws IOException {
    File out = new File(this.temp.getRoot(), "out");
    File jar = this.jar(1, "../escaped.txt", "in.txt");
    JarUnWrapper.main(new String[] {out.getPath(), jar.getPath(), "demo", "1"});
    // "../escaped.txt" under out/demo would land at out/escaped.txt, so that path must not exist.
    assertFalse(new File(out, "escaped.txt").exists());
    assertEquals("[{\"name\":\"in.txt\"}]", this.read(new File(out, "demo.json")));
  }

  @Test
  public void badArgumentsExtractNothing() throws IOException {
    File out = new File(this.temp.getRoot(), "out");
    File notJar = this.temp.newFile();
    Files.write(notJar.toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
    JarUnWrapper.main(new String[] {out.getPath(), notJar.getPath(), "bad", "1"});
    assertFalse(new File(out, "bad.json").exists());
    File jar = this.jar(1, "x.txt");
    JarUnWrapper.main(new String[] {out.getPath(), jar.getPath(), "nokey", "one"});
    assertFalse(new File(out, "nokey").exists());

    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // main prints its usage text to System.out, so output is captured here and restored in finally
    // to keep later tests unaffected.
    System.setOut(new PrintStream(printed, true));
    try {
      JarUnWrapper.main(new String[] {out.getPath()});
    } finally {
      System.setOut(stdout);
    }
    assertEquals("<extraction_folder> <jar_file> <name> <encryption_key>",
        printed.toString().trim());
  }

}
