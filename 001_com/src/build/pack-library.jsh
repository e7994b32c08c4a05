// Packs the EDI standards tables into the PDS files that the converters read from the class path.
// Each folder <letter> of ${library.src} (src/main/library) holds the text tables of one repository
// code, one file per table named like the table ("XSB-004010"); it becomes <letter>.pds in
// ${library.out} (target/classes/com/qualabex/xmlconverter/library). PdsFile.addPdsEntry stores
// message structures ('G' tables) and segment tables ('S' tables) compiled, all others as text.
// Run by the build in the process-classes phase, with the compiled classes on the class path:
//   jshell --class-path <classes> -R-Dlibrary.src=<dir> -R-Dlibrary.out=<dir> pack-library.jsh
// or, running the snippets in jshell's own JVM, which needs the classes and properties there too:
//   jshell --execution local --class-path <classes> -J-cp -J<classes> -J-Dlibrary.src=<dir> -J-Dlibrary.out=<dir> pack-library.jsh
// Exits with 1 on any failure.

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import com.qualabex.xmlconverter.utilities.PdsFile;

int status = 1;

void pack(File src, File out) throws IOException {
    File[] letters = src.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
    if (letters == null)
        throw new IOException("No library folder " + src);
    Arrays.sort(letters);
    if (!out.isDirectory() && !out.mkdirs())
        throw new IOException("Cannot create " + out);
    for (File letter : letters) {
        File[] tables = letter.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        Arrays.sort(tables);
        File pdsFile = new File(out, letter.getName() + ".pds");
        PdsFile pds = PdsFile.create(pdsFile);
        for (File table : tables)
            pds.addPdsEntry(table.getName().replace("%2F", "/"), table); // "/" cannot stand in a file name
        pds.saveChanges(false, true, false);
        System.out.println("Packed " + tables.length + " tables into " + pdsFile);
    }
}

try {
    String src = System.getProperty("library.src");
    String out = System.getProperty("library.out");
    if (src == null || out == null)
        throw new IllegalArgumentException("library.src and library.out must be set");
    pack(new File(src), new File(out));
    status = 0;
} catch (Throwable t) {
    t.printStackTrace();
}

/exit status
