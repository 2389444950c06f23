/*
 * Reads a whole stream as one string: the constructor rewinds the stream, reads getSize() bytes
 * through StreamUtil.readString, then closes it.
 */
package com.tf.ole.compatibility;

import com.tf.ole.compound.IStream;
import com.tf.ole.helper.StreamUtil;

import java.io.IOException;

public class StreamString {
    String value = null;

    public StreamString(IStream streamString) throws Exception{
        streamString.reset();
        read(streamString);
        streamString.close();
    }

    public void read(IStream streamString) throws IOException {
        value = StreamUtil.readString(streamString, streamString.getSize());
    }
    
    public String getValue() {
        return value;
    }
}
