package com.torrotro.xlrelease.export;

import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.json.CiJson;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Service;

/**
 * Writes a template as an .xlr file: a zip holding the template's JSON and the version it was exported from, which
 * the import upgrades from.
 */
@Service
public class TemplateExporter {

    public static final String TEMPLATE_ENTRY = "release-template.json";
    public static final String METADATA_ENTRY = "metadata.json";
    public static final String VERSION = "version";

    public void exportTemplate(Release release, OutputStream output) throws IOException {
        // The caller owns the output stream, so the zip is finished, not closed.
        ZipOutputStream zip = new ZipOutputStream(output);
        writeEntry(zip, TEMPLATE_ENTRY, CiJson.mapper().writeValueAsBytes(release));
        writeEntry(zip, METADATA_ENTRY, CiJson.mapper().writeValueAsBytes(Map.of(VERSION, CurrentVersion.get())));
        zip.finish();
    }

    private static void writeEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
