/*
 * Turns a ZIP archive into a compound MIME body and back. parse reads each file entry into its own
 * buffered body part, with a Content-ID equal to the entry name and a type taken from the file
 * extension, and makes the first .xml entry the start part. writeContent reverses this by writing
 * every part as one ZIP entry named by its Content-Id, generating a name where a part has none.
 */
package com.fenlefen.mime.zip;

import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.BodyFactory;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.system.MimeType;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipPart extends CompoundBody {

    private static final boolean EXTRACT_ZIP = false;
    
    public static class Factory implements com.fenlefen.mime.BodyFactory {
        public Body createBodypart(HeaderSet headers, ContentType ct) {
            return new ZipPart(headers, ct);
        }
    }

    private ZipInputStream zipInputStream;
 
    public ZipPart(HeaderSet headers, ContentType contentType) {
        super(headers, contentType);
    }
    
    @Override
    public boolean contentAvailable() {
        // Content counts as available once parse has opened the ZIP stream, or when there is no
        // source to parse at all.
        return zipInputStream != null || getSource() == null;
    }
    
    @Override
    protected void parse(InputStream input) throws IOException {
        zipInputStream = new ZipInputStream(input);
        String startId = null;
        ZipEntry ze;
        while((ze = zipInputStream.getNextEntry()) != null) {
            if(ze.isDirectory()) {
                // read this and just discard the bytes
                ByteCounterOutputStream nooutput = new ByteCounterOutputStream();
                Util.relay(zipInputStream, nooutput);
            } else {
                HeaderSet headers = new HeaderSet();
                headers.addHeader("Content-ID", ze.getName());
                String ext = FileUtil.getExtension(ze.getName());
                // An extension with no registered type yields application/octet-stream; the dot is
                // prepended because the lookup matches the key exactly.
                ContentType partCt = MimeType.typeForExtension("." + ext);
                if(Trace.isDebugEnabled())
                    Trace.debug("Zip entry: " + ze.getName() + ", extension: " + ext + ", content type: " + partCt.toString());

                // keep the underlying ZIP stream open when a part's stream is closed
                InputStream dontclose = new FilterInputStream(zipInputStream) {
                    // A no-op close means a consumer closing one part's stream can't close the
                    // ZipInputStream and cut off the entries still to be read.
                    public void close() {}
                };

                ContentSource partSource = new InputStreamContentSource(dontclose);
                // Buffered here, before the loop's next getNextEntry call moves the shared
                // ZipInputStream past this entry's data.
                partSource.buffer();
                Body part = Body.create(headers, partCt, partSource);
                addPart(part);
                
                // if we have XML, we default that to being the start part.
                if(startId == null && ext.equals("xml")) {
                    startId = ze.getName();
                    if(Trace.isDebugEnabled())
                        Trace.debug("Using " + startId + " as start part");
                    setStartPartID(startId);
                }
            }
        }
    }
    
    @Override
    public void writeContent(OutputStream os, int flags) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(os);
        // partno counts every part, including ones that already have a Content-Id, so it gives the
        // part's position in the list.
        int partno = 0;
        for(Body part : getParts()) {
            partno++;
            String cid = part.getHeaders().getHeader("Content-Id");
            // A missing Content-Id gets a generated name that is stored back on the part: the
            // second part, typed application/xml with a registered .xml extension, becomes
            // Part-2.xml; a type with no extension gets .dat.
            if(cid == null) {
                ContentType type = (ContentType)part.getHeaders().getParsed(ContentType.PARSER);
                String extn = MimeType.extensionForMime(type.getType());
                if(extn == null) extn = ".dat";
                
                cid = "Part-" + partno + extn;
                part.getHeaders().setHeader("Content-Id", cid);
            }
            
            zos.putNextEntry(new ZipEntry(cid));
            part.write(zos, flags | WRITE_NO_CTE);

            zos.closeEntry();            
        }
        // finish completes the archive without closing os, which stays the caller's to close.
        zos.finish();
    }
}
