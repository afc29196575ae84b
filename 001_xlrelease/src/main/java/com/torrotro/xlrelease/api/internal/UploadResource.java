/*
 * Imports template files from a multipart HTTP upload. First it checks the caller's permission,
 * then Commons FileUpload parses the request. `importTemplates` passes each file part, skipping
 * plain form fields, to `importFile`. It deletes the part's stored upload in a `finally` block,
 * whether or not the import threw. `importFile` reads the file as a zip, keeps the bytes of the
 * template entry and the version from the metadata entry, and hands both to `TemplateImporter`.
 * The results of all files come back in one list, in upload order.
 */
package com.torrotro.xlrelease.api.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.torrotro.xlrelease.export.TemplateExporter;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.json.CiJson;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;

/**
 * Imports the .xlr files of a multipart upload, each one as exported by TemplateExporter.
 */
@Component
public class UploadResource {

    private final TemplateImporter templateImporter;
    private final PermissionChecker permissions;

    public UploadResource(TemplateImporter templateImporter, PermissionChecker permissions) {
        this.templateImporter = templateImporter;
        this.permissions = permissions;
    }

    /**
     * Needs the permission that importing a template as JSON needs: to create templates, or to edit the folder.
     */
    public List<ImportResult> importTemplates(HttpServletRequest request, String containerId) throws IOException, FileUploadException {
        // A null container id leaves no folder to check, so the global create permission is
        // required; otherwise the caller needs edit permission on that container. Both checks run
        // before the body is parsed, so a refused request never has its parts read.
        if (Ids.isNullId(containerId)) {
            permissions.check(CREATE_TEMPLATE);
        } else {
            permissions.check(EDIT_TEMPLATE, containerId);
        }
        checkArgument(ServletFileUpload.isMultipartContent(request), "A multipart upload of template files is expected");
        List<ImportResult> results = new ArrayList<>();
        // `parseRequest` reads every part before the loop starts. An exception from one file
        // propagates and ends the whole call, so results of earlier files are not returned.
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            try {
                if (!item.isFormField()) {
                    results.addAll(importFile(item, containerId));
                }
            } finally {
                item.delete();
            }
        }
        return results;
    }

    private List<ImportResult> importFile(FileItem item, String containerId) throws IOException {
        // Both stay null unless a matching entry is found. When an entry name appears twice, the
        // later one wins.
        byte[] template = null;
        String version = null;
        try (ZipInputStream zip = new ZipInputStream(item.getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (TemplateExporter.TEMPLATE_ENTRY.equals(entry.getName())) {
                    // On a `ZipInputStream`, `readAllBytes` stops at the end of the current entry,
                    // not the end of the archive.
                    template = zip.readAllBytes();
                } else if (TemplateExporter.METADATA_ENTRY.equals(entry.getName())) {
                    JsonNode metadata = CiJson.mapper().readTree(zip.readAllBytes());
                    // `path` and `asText(null)` give null when the metadata has no version field,
                    // instead of throwing.
                    version = metadata.path(TemplateExporter.VERSION).asText(null);
                }
            }
        }
        // A zip without the template entry is rejected here, with the uploaded file's name in the
        // message.
        checkArgument(template != null, "'%s' is not a template export", item.getName());
        try (InputStream input = new ByteArrayInputStream(template)) {
            // The version is passed exactly as read, possibly null.
            return templateImporter.importReleaseStream(input, true, containerId, version);
        }
    }
}
