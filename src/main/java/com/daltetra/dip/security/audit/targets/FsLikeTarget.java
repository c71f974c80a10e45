package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.apache.commons.lang.StringUtils;

/** Appends each event as one JSON line to folder/topic/yyyy-MM-dd.jsonl (the UTC day of writing). */
public class FsLikeTarget implements AuditTarget {
    private final File folder;

    public FsLikeTarget(FsLikeTargetSettings settings) {
        if (StringUtils.isBlank(settings.folder)) {
            throw ErrorContext.iae("The filesystem audit target needs a folder");
        }
        this.folder = new File(settings.folder);
    }

    @Override
    public synchronized void emit(String topic, String routingKey, JsonObject event) throws IOException {
        File f = DKUFileUtils.getWithin(folder, topic, LocalDate.now(ZoneOffset.UTC) + ".jsonl");
        DKUFileUtils.mkdirsParent(f);
        Files.write(f.toPath(), (event.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
