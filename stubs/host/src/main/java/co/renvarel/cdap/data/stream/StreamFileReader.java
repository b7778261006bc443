package co.renvarel.cdap.data.stream;

import co.renvarel.cdap.data.file.FileReader;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's stream file reader: a stream file holds one event a line, and
 * the reader goes through its files from the given positions, taking complete lines only.
 */
public class StreamFileReader implements FileReader<StreamEventOffset, Iterable<StreamFileOffset>> {
  private final List<StreamFileOffset> positions = new ArrayList<>();

  public StreamFileReader(Iterable<StreamFileOffset> begin) {
    for (StreamFileOffset offset : begin) {
      positions.add(offset);
    }
  }

  @Override
  public int read(Collection<? super StreamEventOffset> events, int maxEvents) throws IOException {
    int count = 0;
    for (int i = 0; i < positions.size() && count < maxEvents; i++) {
      StreamFileOffset position = positions.get(i);
      long offset = position.getOffset();
      // Each read reopens the file, skips to the saved offset and takes newline-separated lines as
      // events, whereas the host platform's stream files hold binary-encoded events.
      try (InputStream in = new BufferedInputStream(position.getEventLocation().getInputStream())) {
        ByteStreams.skipFully(in, offset);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while (count < maxEvents && (b = in.read()) >= 0) {
          if (b != '\n') {
            line.write(b);
            continue;
          }
          events.add(new StreamEventOffset(ByteBuffer.wrap(line.toByteArray()),
                                           new StreamFileOffset(position.getEventLocation(), offset)));
          offset += line.size() + 1;
          line.reset();
          count++;
        }
      }
      positions.set(i, new StreamFileOffset(position.getEventLocation(), offset));
    }
    return count;
  }

  @Override
  public Iterable<StreamFileOffset> getPosition() {
    return new ArrayList<>(positions);
  }

  @Override
  public void close() {
  }
}
