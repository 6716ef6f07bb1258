/*
 * Builds a zip of two JSON files and one directory entry under IscSchemaImUtils.DIRPATH_PREFIX
 * below the test classpath root, then runs decompressionFileAndImport on it by file name. It
 * expects one isc_resource_import row per file, holding that file's content, in zip order.
 */
package kd.scm.pbd.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.EntityStore;

public class IscSchemaImUtilsTest {
    @Test
    public void everyFileEntryImportedDirectoriesSkipped() throws Exception {
        EntityStore.reset();
        File zip = new File(getClass().getResource("/").toURI().getPath() + IscSchemaImUtils.DIRPATH_PREFIX + "test.zip");
        // Creates the prefix directory when absent, so the zip can be written.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"a.json", "schema/", "schema/b.json"}) {
                out.putNextEntry(new ZipEntry(name));
                // Directory entries get no bytes and are expected to produce no row.
                if (!name.endsWith("/")) {
                    out.write(("{\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        new IscSchemaImUtils().decompressionFileAndImport("test.zip");
        DynamicObjectCollection rows = QueryServiceHelper.query("isc_resource_import", "content", new QFilter[0]);
        // Three entries, one of them a directory, so two rows.
        assertEquals(2, rows.size());
        assertEquals("{\"name\":\"a.json\"}", rows.get(0).getString("content"));
        assertEquals("{\"name\":\"schema/b.json\"}", rows.get(1).getString("content"));
    }
}
