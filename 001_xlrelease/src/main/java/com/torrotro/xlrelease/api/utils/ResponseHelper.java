package com.torrotro.xlrelease.api.utils;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.http.ContentDisposition;

public class ResponseHelper {

    /**
     * A download: the browser or client saves the streamed content under the given file name.
     */
    public static Response streamFile(String fileName, StreamingOutput output, String mediaType) {
        return Response.ok(output, mediaType)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName).build().toString())
                .build();
    }
}
