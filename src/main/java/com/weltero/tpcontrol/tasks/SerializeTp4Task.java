/*
 * Writes a project to a file named prj.ser in the given folder, using the marshaller over a data
 * stream with a 64 KiB buffer. Problems are reported through ProgressiveTask's fireOnFailed, with
 * the result always null; when no failure was flagged, the base class reports a finish once
 * doInBackground returns.
 */
package com.weltero.tpcontrol.tasks;

import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.Tp4ProjectMarshaller;
import com.weltero.tpcontrol.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SerializeTp4Task extends ProgressiveTask<Void> {

    private final Tp4Project tp4Project;
    private final Tp4ProjectMarshaller tp4ProjectMarshaller;
    private final File dstFile;

    public SerializeTp4Task(Tp4Project tp4Project, File dstFolder) {
        super();
        this.tp4Project = tp4Project;
        this.tp4ProjectMarshaller = new Tp4ProjectMarshaller();
        this.dstFile = new File(dstFolder, "prj.ser");
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Sends a single chunk with percentage -1 and no label; no other progress is published.
        publishProgress(new ProgressChunk(-1, null));
        DataOutputStream dataOutputStream;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(dstFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 65536);
            dataOutputStream = new DataOutputStream(bufferedOutputStream);
        } catch (IOException ie) {
            Logger.w(ie);
            fireOnFailed(ie, "Can not find file to serialize");
            return null;
        }
        // Flushing pushes buffered bytes to the file before close, and the finally block closes
        // even after a failed write. A failed write followed by a failed close reports two
        // failures.
        try {
            tp4ProjectMarshaller.marshall(dataOutputStream, tp4Project);
            dataOutputStream.flush();
        } catch (IOException ignored) {
            Logger.w(ignored);
            fireOnFailed(ignored, "Can not create file to serialize project file");
        } finally {
            try {
                dataOutputStream.close();
            } catch (IOException ee) {
                Logger.w(ee);
                fireOnFailed(ee, "Can not create file to serialize project file");
            }
        }
        return null;
    }

}
