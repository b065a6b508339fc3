/*
 * Compresses input into deflate blocks through a BitWriter, using a 65536-byte sliding window with
 * hash chains for match search and keeping an Adler-32 sum of every byte it consumes. Callers pass
 * bytes in with setInput and then call deflate until it returns false or the stream has no output
 * space left; needsInput reports when the buffer is used up. setConfig loads the per-level tuning
 * and picks one of three compression functions (stored, fast, lazy), flushing pending data when
 * the function changes. Positions in head and prev are window offsets in which 0 means no entry,
 * so strStart and blockStart start at 1.
 */
package unnamed;

final class DeflateEncoder
  implements DeflaterConstants
{
  /**
   * Stream whose free output space decides when deflate stops looping.
   */
  private ZStream pending;
  private int goodLength;
  private int maxLazy;
  private int niceLength;
  private int maxChain;
  private int strStart;
  private int matchStart;
  private int lookahead;
  /**
   * Length of the best match at strStart; 2 means no usable match, since only lengths of 3 or more
   * count.
   */
  private int matchLength;
  /**
   * True in lazy mode when the byte at strStart - 1 is held as a literal that has not been emitted
   * yet.
   */
  private boolean prevMatchAvailable;
  /**
   * Window offset where the current, not yet flushed block begins.
   */
  private int blockStart;
  private int hash;
  /**
   * head maps each 15-bit hash to the newest position with that hash, and prev links each position
   * (mod 32768) to the previous one with the same hash. Together they form the candidate chains
   * that longestMatch walks.
   */
  private short[] head;
  private short[] prev;
  private int strategy;
  private int compressionFunction;
  private Adler32Checksum checksum;
  private byte[] inputBuffer;
  private int inputOffset;
  private int inputEnd;
  private byte[] window;
  private long totalIn;
  private BitWriter output;
  
  DeflateEncoder(ZStream stream)
  {
    this.pending = stream;
    this.output = new BitWriter(stream);
    this.checksum = new Adler32Checksum();
    // The window is two 32768-byte halves, so slideWindow can drop the older half and keep the
    // newer one as history.
    this.window = new byte[65536];
    this.head = new short[32768];
    this.prev = new short[32768];
    // Starting at 1 keeps position 0 free to mean an empty chain link.
    this.strStart = 1;
    this.blockStart = 1;
  }
  
  public final void reset()
  {
    this.output.reset();
    this.checksum.reset();
    this.strStart = 1;
    this.blockStart = 1;
    this.lookahead = 0;
    this.totalIn = 0L;
    this.prevMatchAvailable = false;
    this.matchLength = 2;
    // Clearing both tables empties every chain, so no match can point into data from before the
    // reset.
    for (int i = 0; i < 32768; i++) {
      this.head[i] = 0;
    }
    for (int i = 0; i < 32768; i++) {
      this.prev[i] = 0;
    }
  }
  
  public final void resetChecksum()
  {
    this.checksum.reset();
  }
  
  public final int getAdler()
  {
    // The Adler-32 value is cast to int, so it can read as negative.
    return (int)this.checksum.getValue();
  }
  
  public final void setStrategy(int strategy)
  {
    this.strategy = strategy;
  }
  
  /**
   * level indexes the DeflaterConstants tables, and a level outside their bounds throws
   * ArrayIndexOutOfBoundsException before any state changes.
   */
  public final void setConfig(int level)
  {
    this.goodLength = DeflaterConstants.GOOD_LENGTH[level];
    this.niceLength = DeflaterConstants.NICE_LENGTH[level];
    this.maxLazy = DeflaterConstants.MAX_LAZY[level];
    this.maxChain = DeflaterConstants.MAX_CHAIN[level];
    // Switching compression function: flush what the old one still holds.
    if (DeflaterConstants.COMPRESSION_FUNCTION[level] != this.compressionFunction) {
      switch (this.compressionFunction)
      {
      case 0: 
        if (this.strStart > this.blockStart)
        {
          this.output.storedBlock(this.window, this.blockStart, this.strStart - this.blockStart, false);
          this.blockStart = this.strStart;
        }
        // The rolling hash is seeded at strStart for the matching function that takes over.
        updateHash();
        break;
      case 1: 
        if (this.strStart > this.blockStart)
        {
          this.output.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, false);
          this.blockStart = this.strStart;
        }
        break;
      case 2: 
        if (this.prevMatchAvailable) {
          // The held literal must go out before the flush, because the block length counts the
          // byte at strStart - 1.
          this.output.addLiteral(this.window[(this.strStart - 1)] & 0xFF);
        }
        if (this.strStart > this.blockStart)
        {
          this.output.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, false);
          this.blockStart = this.strStart;
        }
        this.prevMatchAvailable = false;
        this.matchLength = 2;
      }
    }
    this.compressionFunction = DeflaterConstants.COMPRESSION_FUNCTION[level];
  }
  
  private void updateHash()
  {
    this.hash = (this.window[this.strStart] << 5 ^ this.window[(this.strStart + 1)]);
  }
  
  /**
   * Adds strStart to the chain for its 3-byte hash and returns the position that was newest for
   * that hash before, or 0 if the chain was empty. The hash field keeps the masked 15-bit value,
   * so each call shifts it by 5 and folds in one more byte. After three calls the oldest byte has
   * been shifted out, which makes this a rolling hash over three bytes.
   */
  private int insertString()
  {
    int hashIndex = ((this.hash << 5 ^ this.window[(this.strStart + 2)]) & 0x7FFF);
    short chainHead;
    this.prev[(this.strStart & 0x7FFF)] = (chainHead = this.head[hashIndex]);
    this.head[hashIndex] = ((short)this.strStart);
    this.hash = hashIndex;
    return chainHead & 0xFFFF;
  }
  
  /**
   * Moves the upper half down by 32768 and shifts every stored position by the same amount;
   * positions in the dropped half become 0, which cuts their chains. For example, a head entry of
   * 40000 becomes 7232 and one of 20000 becomes 0.
   */
  private void slideWindow()
  {
    System.arraycopy(this.window, 32768, this.window, 0, 32768);
    this.matchStart -= 32768;
    this.strStart -= 32768;
    this.blockStart -= 32768;
    for (int i = 0; i < 32768; i++)
    {
      int position = this.head[i] & 0xFFFF;
      this.head[i] = ((short)(position >= 32768 ? position - 32768 : 0));
    }
    for (int i = 0; i < 32768; i++)
    {
      int position = this.prev[i] & 0xFFFF;
      this.prev[i] = ((short)(position >= 32768 ? position - 32768 : 0));
    }
  }
  
  /**
   * Walks the chain from curMatch for the longest run equal to the bytes at strStart, where the
   * current matchLength is the length to beat. Each candidate is first checked at the two bytes
   * that end the best match so far and at its own first two bytes, so most candidates fail without
   * a full compare. On a longer match it records matchStart and returns true if the final length
   * is at least 3.
   */
  private boolean longestMatch(int curMatch)
  {
    int chainLength = this.maxChain;
    int nice = this.niceLength;
    short[] prevLinks = this.prev;
    int scan = this.strStart;
    int bestEnd = this.strStart + this.matchLength;
    int bestLength = Math.max(this.matchLength, 2);
    // Candidates at or before this point are too far back; for example, strStart 40000 gives a
    // limit of 7494.
    int limit = Math.max(this.strStart - 32506, 0);
    // A match is at most 258 bytes long, so the compare stops at strStart + 257.
    int strEnd = scan + 258 - 1;
    byte scanEndBefore = this.window[(bestEnd - 1)];
    byte scanEnd = this.window[bestEnd];
    // When the best match is already goodLength or longer, only a quarter of maxChain links are
    // followed.
    if (bestLength >= this.goodLength) {
      chainLength >>= 2;
    }
    // A match cannot be longer than the bytes available, so nice is capped at lookahead.
    if (nice > this.lookahead) {
      nice = this.lookahead;
    }
    do
    {
      if ((this.window[(curMatch + bestLength)] == scanEnd) && (this.window[(curMatch + bestLength - 1)] == scanEndBefore) && (this.window[curMatch] == this.window[scan]) && (this.window[(curMatch + 1)] == this.window[(scan + 1)]))
      {
        int match = curMatch + 2;
        scan += 2;
        while ((this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (this.window[(++scan)] == this.window[(++match)]) && (scan < strEnd)) {}
        if (scan > bestEnd)
        {
          this.matchStart = curMatch;
          bestEnd = scan;
          if ((bestLength = scan - this.strStart) >= nice) {
            break;
          }
          scanEndBefore = this.window[(bestEnd - 1)];
          scanEnd = this.window[bestEnd];
        }
        scan = this.strStart;
      }
    } while (((curMatch = prevLinks[(curMatch & 0x7FFF)] & 0xFFFF) > limit) && (--chainLength != 0));
    // Capping the length at lookahead keeps a match from covering bytes not yet in the window.
    this.matchLength = Math.min(bestLength, this.lookahead);
    return this.matchLength >= 3;
  }
  
  /**
   * Runs the selected compression function until it makes no progress or the stream has no output
   * space. It returns false when it needs more input or has written the final block.
   */
  public final boolean deflate(boolean flush, boolean finish)
  {
    boolean progress;
    do
    {
      // 65274 is 65536 - 262, so sliding here keeps room for 262 lookahead bytes.
      if (this.strStart >= 65274) {
        slideWindow();
      }
      // Fill the lookahead from the pending input.
      while ((this.lookahead < 262) && (this.inputOffset < this.inputEnd))
      {
        int count;
        // Copies as much as fits after the lookahead; for example, strStart 60000, lookahead 100
        // and 10000 waiting bytes give a count of 5436.
        if ((count = 65536 - this.lookahead - this.strStart) > this.inputEnd - this.inputOffset) {
          count = this.inputEnd - this.inputOffset;
        }
        System.arraycopy(this.inputBuffer, this.inputOffset, this.window, this.strStart + this.lookahead, count);
        this.checksum.update(this.inputBuffer, this.inputOffset, count);
        this.inputOffset += count;
        this.totalIn += count;
        this.lookahead += count;
      }
      if (this.lookahead >= 3) {
        updateHash();
      }
      // A flush takes effect only once all input has been copied into the window.
      boolean flushing = (flush) && (this.inputOffset == this.inputEnd);
      switch (this.compressionFunction)
      {
      case 0: 
      {
        // Stored blocks, no compression.
        if ((!flushing) && (this.lookahead == 0))
        {
          progress = false;
        }
        else
        {
          // Stored mode moves every lookahead byte into the pending block at once.
          this.strStart += this.lookahead;
          this.lookahead = 0;
          int storedLength;
          // A block that starts below 32768 is emitted once it reaches 32506 bytes. A slide needs
          // strStart >= 65274, which means a length over 32506 from such a start, so blockStart
          // never slides below 0.
          if (((storedLength = this.strStart - this.blockStart) < DeflaterConstants.BLOCK_SIZE) && ((this.blockStart >= 32768) || (storedLength < 32506)) && (!flushing))
          {
            progress = true;
          }
          else
          {
            boolean lastBlock = finish;
            // Oversized data goes out in BLOCK_SIZE pieces, and only the piece that empties the
            // block may carry the final flag.
            if (storedLength > DeflaterConstants.BLOCK_SIZE)
            {
              storedLength = DeflaterConstants.BLOCK_SIZE;
              lastBlock = false;
            }
            this.output.storedBlock(this.window, this.blockStart, storedLength, lastBlock);
            this.blockStart += storedLength;
            progress = !lastBlock;
          }
        }
        break;
      }
      case 1: 
      {
        // Fast compression: matches are taken as soon as they are found.
        if ((this.lookahead >= 262) || (flushing))
        {
          while (true)
          {
            if ((this.lookahead < 262) && (!flushing))
            {
              progress = true;
              break;
            }
            // All input is used up while flushing, so the pending block is written and marked
            // final if finish is set.
            if (this.lookahead == 0)
            {
              this.output.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, finish);
              this.blockStart = this.strStart;
              progress = false;
              break;
            }
            if (this.strStart > 65274) {
              slideWindow();
            }
            int hashHead;
            // Strategy 2 skips the match search, so every byte becomes a literal.
            if ((this.lookahead >= 3) && ((hashHead = insertString()) != 0) && (this.strategy != 2) && (this.strStart - hashHead <= 32506) && (longestMatch(hashHead)))
            {
              // addMatch returns whether the symbol buffer is now full.
              boolean full = this.output.addMatch(this.strStart - this.matchStart, this.matchLength);
              this.lookahead -= this.matchLength;
              // Short matches have every covered position inserted into the chains; a 4-byte match
              // inserts strStart + 1 to + 3 and moves strStart on by 4. Longer matches are skipped
              // over and the hash is reseeded.
              if ((this.matchLength <= this.maxLazy) && (this.lookahead >= 3))
              {
                while (--this.matchLength > 0)
                {
                  this.strStart += 1;
                  insertString();
                }
                this.strStart += 1;
              }
              else
              {
                this.strStart += this.matchLength;
                if (this.lookahead >= 2) {
                  updateHash();
                }
              }
              this.matchLength = 2;
              // While the buffer has room, the loop goes straight to the next position; otherwise
              // it falls through to flush.
              if (!full) {
                continue;
              }
            }
            else
            {
              this.output.addLiteral(this.window[this.strStart] & 0xFF);
              this.strStart += 1;
              this.lookahead -= 1;
            }
            if (this.output.isFull())
            {
              // The block is final only if finish is set and no bytes remain.
              boolean lastBlock = (finish) && (this.lookahead == 0);
              this.output.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, lastBlock);
              this.blockStart = this.strStart;
              progress = !lastBlock;
              break;
            }
          }
        }
        else
        {
          progress = false;
        }
        break;
      }
      case 2: 
      {
        // Slow compression with lazy matching.
        slow:
        {
          if ((this.lookahead >= 262) || (flushing))
          {
            do
            {
              if ((this.lookahead < 262) && (!flushing))
              {
                progress = true;
                break slow;
              }
              if (this.lookahead == 0)
              {
                if (this.prevMatchAvailable) {
                  this.output.addLiteral(this.window[(this.strStart - 1)] & 0xFF);
                }
                this.prevMatchAvailable = false;
                this.output.flushBlock(this.window, this.blockStart, this.strStart - this.blockStart, finish);
                this.blockStart = this.strStart;
                progress = false;
                break slow;
              }
              if (this.strStart >= 65274) {
                slideWindow();
              }
              int prevMatch = this.matchStart;
              int prevLength = this.matchLength;
              if (this.lookahead >= 3)
              {
                int hashHead = insertString();
                // A new match is dropped (its length set to 2) when it is at most 5 bytes under
                // strategy 1, or exactly 3 bytes at a distance over 4096.
                if ((this.strategy != 2) && (hashHead != 0) && (this.strStart - hashHead <= 32506) && (longestMatch(hashHead)) && (this.matchLength <= 5) && ((this.strategy == 1) || ((this.matchLength == 3) && (this.strStart - this.matchStart > 4096)))) {
                  this.matchLength = 2;
                }
              }
              // The match found one byte earlier wins unless the current one is longer. Because it
              // starts at strStart - 1, strStart then advances prevLength - 1 places, inserting
              // each position while 3 bytes remain. With prevLength 5, the loop runs 3 times and
              // one more step follows, which lands just past the match.
              if ((prevLength >= 3) && (this.matchLength <= prevLength))
              {
                this.output.addMatch(this.strStart - 1 - prevMatch, prevLength);
                prevLength -= 2;
                do
                {
                  this.strStart += 1;
                  this.lookahead -= 1;
                  if (this.lookahead >= 3) {
                    insertString();
                  }
                } while (--prevLength > 0);
                this.strStart += 1;
                this.lookahead -= 1;
                this.prevMatchAvailable = false;
                this.matchLength = 2;
              }
              else
              {
                // With no better earlier match, the held byte goes out as a literal and the
                // current byte is held in its place.
                if (this.prevMatchAvailable) {
                  this.output.addLiteral(this.window[(this.strStart - 1)] & 0xFF);
                }
                this.prevMatchAvailable = true;
                this.strStart += 1;
                this.lookahead -= 1;
              }
            } while (!this.output.isFull());
            // A held byte is left out of this block and stays in the window for the next block.
            int length = this.strStart - this.blockStart;
            if (this.prevMatchAvailable) {
              length--;
            }
            // The block is final only when finish is set, the window has no bytes left and no
            // literal is still held.
            boolean lastBlock = (finish) && (this.lookahead == 0) && (!this.prevMatchAvailable);
            this.output.flushBlock(this.window, this.blockStart, length, lastBlock);
            this.blockStart += length;
            progress = !lastBlock;
          }
          else
          {
            progress = false;
          }
        }
        break;
      }
      default: 
        // Any compressionFunction other than 0, 1 or 2 ends here.
        throw new Error();
      }
    } while ((this.pending.hasOutputSpace()) && (progress));
    return progress;
  }
  
  /**
   * Throws IllegalStateException while old input remains, and ArrayIndexOutOfBoundsException for a
   * negative offset, a negative length or a range past the array end. The array is kept by
   * reference and read during later deflate calls, so its bytes must stay unchanged until
   * needsInput returns true.
   */
  public final void setInput(byte[] buffer, int offset, int length)
  {
    if (this.inputOffset < this.inputEnd) {
      throw new IllegalStateException("Old input was not completely processed");
    }
    int end = offset + length;
    if ((offset < 0) || (offset > end) || (end > buffer.length)) {
      throw new ArrayIndexOutOfBoundsException();
    }
    this.inputBuffer = buffer;
    this.inputOffset = offset;
    this.inputEnd = end;
  }
  
  public final boolean needsInput()
  {
    return this.inputEnd == this.inputOffset;
  }
}
