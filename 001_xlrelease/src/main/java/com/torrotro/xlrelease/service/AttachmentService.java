/*
 * Keeps attachment metadata per release id and content bytes per attachment id in two in-memory
 * concurrent maps. insertArtifact fills both maps and adds an entry to the release, decorate
 * rebuilds the release's attachment list from the stored metadata, and getContent serves the bytes
 * by id.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.json.CiJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Attachments of releases with their content, kept apart from the release so that script output can be saved while
 * the release changes.
 */
@Service
public class AttachmentService {

    private final CiIdService ciIdService;
    private final Map<String, List<Attachment>> attachmentsByRelease = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    public AttachmentService(CiIdService ciIdService) {
        this.ciIdService = ciIdService;
    }

    public String insertArtifact(Release release, String artifactName, InputStream content) {
        byte[] bytes;
        try {
            // The whole stream is read into memory; an IOException is rethrown unchecked before
            // anything is stored.
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Attachment attachment = new Attachment();
        attachment.setId(ciIdService.getUniqueId(Type.valueOf(Attachment.class), release.getId()));
        attachment.setFileName(artifactName);
        // Only a name ending in ".log", compared with case, becomes text/plain: "build.log" is
        // text, while "build.LOG" and "report.zip" are application/octet-stream.
        attachment.setContentType(artifactName.endsWith(".log") ? "text/plain" : "application/octet-stream");
        attachment.setFileSize(bytes.length);
        attachment.setDateCreated(new Date());
        // The bytes are stored before the metadata is listed, so an attachment listed for a
        // release already has its content in the map.
        contents.put(attachment.getId(), bytes);
        List<Attachment> attachments = attachmentsByRelease.computeIfAbsent(release.getId(), id -> new ArrayList<>());
        // The per-release ArrayList is not thread-safe, so every add and read locks on the list
        // itself.
        synchronized (attachments) {
            attachments.add(attachment);
        }
        release.getReleaseAttachments().add(CiJson.copy(attachment));
        return attachment.getId();
    }

    public byte[] getContent(String attachmentId) {
        byte[] content = contents.get(attachmentId);
        if (content == null) {
            throw new NotFoundException("Attachment '%s' not found", attachmentId);
        }
        return content;
    }

    public void decorate(Release release) {
        // The release's list is cleared first and refilled from the stored entries; a release with
        // none stored gets a throwaway empty list and ends with no attachments.
        List<Attachment> attachments = attachmentsByRelease.getOrDefault(release.getId(), new ArrayList<>());
        release.getReleaseAttachments().clear();
        synchronized (attachments) {
            attachments.forEach(attachment -> release.getReleaseAttachments().add(CiJson.copy(attachment)));
        }
    }
}
