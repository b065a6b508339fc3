/*
 * An abstract Reader that forwards calls to the Reader in wrapped, so a subclass overrides only
 * what it changes; whole-array read goes through this class's three-argument read instead.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public abstract class ReaderWrapper extends Reader {
   /**
    * Protected so subclasses reach the underlying reader directly.
    */
   protected Reader wrapped;

   protected ReaderWrapper(Reader wrapped) {
      this.wrapped = wrapped;
   }

   public int read() throws IOException {
      return this.wrapped.read();
   }

   public int read(char[] cbuf, int off, int len) throws IOException {
      return this.wrapped.read(cbuf, off, len);
   }

   /**
    * Goes through this reader's three-argument form so a subclass that overrides only
    * read(char[], int, int) also sees whole-array reads.
    */
   public int read(char[] cbuf) throws IOException {
      return this.read(cbuf, 0, cbuf.length);
   }

   public long skip(long n) throws IOException {
      return this.wrapped.skip(n);
   }

   public boolean ready() throws IOException {
      return this.wrapped.ready();
   }

   public boolean markSupported() {
      return this.wrapped.markSupported();
   }

   public void mark(int readAheadLimit) throws IOException {
      this.wrapped.mark(readAheadLimit);
   }

   public void reset() throws IOException {
      this.wrapped.reset();
   }

   public void close() throws IOException {
      // Closing the wrapper closes the wrapped reader too.
      this.wrapped.close();
   }
}
