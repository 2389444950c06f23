/*
 * Supplies a stream's content when POIFS writes the file system: the byte array given at
 * construction is written whole to the event's output stream.
 */
package com.tf.ole.compound;

import java.io.IOException;

import org.apache.poi.poifs.filesystem.POIFSWriterEvent;
import org.apache.poi.poifs.filesystem.POIFSWriterListener;

class DataWriterListener implements POIFSWriterListener {
    private byte[] data;
    final StorageWriter owner;
    
    public DataWriterListener(StorageWriter owner, byte[] bytes) {
        this.owner = owner;
        data = bytes;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.poi.poifs.filesystem.POIFSWriterListener#processPOIFSWriterEvent
     * (org.apache.poi.poifs.filesystem.POIFSWriterEvent)
     */
    public void processPOIFSWriterEvent(POIFSWriterEvent event) {
        try {
            event.getStream().write(data);
        } catch (IOException ioe) {
            // The callback cannot throw IOException, so it is wrapped with its cause set;
            // StorageWriter.close unwraps and rethrows the original.
            RuntimeException ioException =
                new RuntimeException(ioe.getMessage());
            ioException.initCause(ioe);
            throw ioException;
        }
    }
}
