/*
 * Reads a zip archive bundled as a classpath resource under DIRPATH_PREFIX and sends each file
 * entry's text to the ISC integration platform's resource import service. The instance method
 * opens the resource with GBK for entry names and passes the stream to the static method. That
 * method reads each non-directory entry fully, decodes its bytes as UTF-8 and imports it before
 * moving on, so entries are imported one at a time in archive order.
 */
package kd.scm.pbd.business;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description: ISC 集成平台初始化方案过滤
 */
public class IscSchemaImUtils {

    /*
     * @Description: 前缀
     */
    public static final String DIRPATH_PREFIX = "/kd/scm/pbd/KD_SCM/META/";

    /*
     * @Description: 解压文件并且导入
     */
    public static void decompressionFileAndImport(ZipInputStream inputStream) throws IOException {
        ByteArrayOutputStream  outputStream = null;
        ZipEntry entry = null;
        try {
            entry = inputStream.getNextEntry();
            while (entry != null) {
                String zipEntryName = entry.getName();
                // Entry names ending in "/" are directories and are skipped without an import
                // call.
                if (!zipEntryName.endsWith("/")) {
                    int n = 0;
                    byte buffer[] = new byte[1024];
                    outputStream = new ByteArrayOutputStream();
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop collects exactly one entry's bytes.
                    while ((n = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, n);
                    }
                    byte[] dataByte = outputStream.toByteArray();
                    String str = new String(dataByte, Charset.forName("UTF-8"));
                    // imp
                    realImport(str);
                }
                inputStream.closeEntry();
                entry = inputStream.getNextEntry();
            }
        } finally {
            // The stream passed in is closed here even when an import throws, so callers must not
            // use it after this method returns.
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != outputStream) {
                outputStream.close();
            }
        }
    }

    /*
     * @Description: 调用isc 集成导入方案
     */
    public static void realImport(String str) {
        DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
                "importResourceWithPattern", new Object[]{str, false});
    }

    /*
     * @Description: 调用方法
     */
    public void decompressionFileAndImport(String filePath) throws IOException {
        String abfilePath = DIRPATH_PREFIX + filePath;
        InputStream in = getClass().getResourceAsStream(abfilePath);
        // 文件压缩包使用GBK编码
        ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"));
        decompressionFileAndImport(zipInputStream);
    }

}
