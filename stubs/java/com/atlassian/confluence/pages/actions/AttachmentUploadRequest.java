// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.AttachmentResource;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** The files of a multipart upload, in the order of their field names. */
public class AttachmentUploadRequest {
    private final List<AttachmentResource> resources = new ArrayList<AttachmentResource>();

    public AttachmentUploadRequest(MultiPartRequestWrapper request) {
        List<String> fields = new ArrayList<String>();
        for (Enumeration names = request.getFileParameterNames(); names.hasMoreElements(); )
            fields.add((String) names.nextElement());
        Collections.sort(fields);
        for (String field : fields) {
            File[] files = request.getFiles(field);
            if (files == null)
                continue;
            for (int i = 0; i < files.length; ++i) {
                if (files[i] == null)
                    continue;
                try {
                    resources.add(new AttachmentResource(request.getFileNames(field)[i], request.getContentTypes(field)[i],
                            Files.readAllBytes(files[i].toPath())));
                } catch (IOException e) {
                    throw new IllegalStateException("Could not read upload " + field, e);
                }
            }
        }
    }

    public List<AttachmentResource> getResources() {
        return resources;
    }
}
