/*
 * Builds length-limited canonical Huffman codes from symbol frequencies and writes them through a
 * BitWriter. Callers fill frequencies, call buildTree for the code lengths, then assignCodes
 * before writeCode, or install ready tables with setCodes. countCodeLengths and writeCodeLengths
 * run-length encode these lengths in a second tree's alphabet: the first pass feeds that tree's
 * frequencies, the second emits its codes.
 */
package unnamed;

final class HuffmanTree {
	short[] frequencies;
	private short[] codes;
	byte[] codeLengths;

	private int[] lengthCounts;
	private int minCount;
	/**
	 * One past the highest used symbol, at least minCount; only symbols below it get codes.
	 */
	int codeCount;
	private int maxBits;
	private final BitWriter output;

	HuffmanTree(BitWriter output, int size, int minCount, int maxBits) {
		this.output=output;
		this.minCount=minCount;
		this.maxBits=maxBits;
		this.frequencies=new short[size];
		this.lengthCounts=new int[maxBits];
	}
	
	final void clear() {
		for (int i=0;i< frequencies.length;i++) frequencies[i]=0;
		codes=null;codeLengths=null;
	}

	final void writeCode(int symbol) {
		// Codes are stored bit-reversed, and the mask drops the sign extension of the short.
		output.bits.writeBits(codes[symbol]&0xffff, codeLengths[symbol]);
	}

	final void setCodes(short[] codes, byte[] codeLengths) {
		this.codes=codes;this.codeLengths=codeLengths;
	}

	public final void assignCodes() {
		int code=0;
		int nextCode[]=new int[maxBits];
		codes=new short[frequencies.length];
		
		// Canonical codes, left-aligned in 16 bits: with one 1-bit and two 2-bit codes, nextCode
		// is 0x0000 for length 1 and 0x8000 for length 2.
		for (int bits=0;bits<maxBits;bits++) {
		nextCode[bits]=code;
		code+=lengthCounts[bits] << (15-bits);
		}

		for (int i=0;i<codeCount;i++) {
			int bits;
			if ((bits=codeLengths[i])>0) {
				codes[i]=(short) BitWriter.reverseBits(nextCode[bits-1]);

				nextCode[bits-1]+=1<<(16-bits);
			}
		}
	}

	/**
	 * Node i keeps its children in childs[2i] and childs[2i+1]; a leaf has -1 second and its
	 * symbol first. Parents have higher indices than their children, so walking down from the root
	 * sets each depth, clamped to maxBits.
	 */
	private void buildLengths(int[] childs) {
		this.codeLengths=new byte[frequencies.length];
		int numNodes=childs.length/2;//numNodes=2*numLeafs-1
		int numLeafs=(numNodes +1)/2;
		int overflow =0;

		for (int i=0;i< maxBits;i++) lengthCounts[i]=0;

		int[] bitLengths=new int[numNodes];
		bitLengths[numNodes-1]=0;

		for (int i=numNodes-1; i>=0; i--) {
			if (childs[2*i+1]!=-1) {
				int bitLength=bitLengths[i]+1;
				if (bitLength> maxBits) {
					bitLength= maxBits;
					overflow++;
				}
				bitLengths[childs[2*i]]=bitLengths[childs[2*i+1]]=bitLength;
			} else {
				// A leaf node
				int bitLength=bitLengths[i];
				lengthCounts[bitLength-1]++;
				codeLengths[childs[2*i]]=(byte) bitLengths[i];
			}
		}

		if (overflow ==0) return;
		// Each step moves one leaf from a shorter length one level deeper, which frees
		// 1<<(maxBits-1-incrBitLen) units of maxBits-bit code space, until the clamped depths fit.
		int incrBitLen=maxBits-1;
		do {
			//Find the first bit length which could increase:
			while (lengthCounts[--incrBitLen]==0);

			//Move this node one down and remove a corresponding
			//amount of overflow nodes

			do {
				lengthCounts[incrBitLen]--;
				lengthCounts[++incrBitLen]+=1;
			} while ((overflow-=1<<( maxBits -1-incrBitLen))>0
					&& incrBitLen< maxBits -1);
		} while (overflow >0);

		//Lower Zero node that many times, so that overall
		// the tree is complete
		lengthCounts[maxBits -1]+=overflow;
		// Together with the previous line, and with overflow now zero or negative, this moves the
		// surplus leaves from the longest length back up one level.
		lengthCounts[maxBits -2]-=overflow;

		// Visits the children of internal nodes in creation order, so the leaves merged first, the
		// least frequent, take the longest lengths.
		int nodePtr=2*numLeafs;
		for (int bits= maxBits;bits!=0;bits--) {
			int n=lengthCounts[bits-1];
			while (n>0){
				int childPtr=2*childs[nodePtr++];
				if (childs[childPtr+1]==-1){
					// A leaf node
					codeLengths[childs[childPtr]]=(byte) bits;
					n--;
				}
			}
		}//for bits
	}//buildLengths

	
	final void buildTree() {
		int numSymbols=frequencies.length;
		int[] heap=new int[numSymbols];
		int heapSize=0;
		int max=0;

		for (int n=0;n<numSymbols;n++) {
			int freq;
			if ((freq=frequencies[n])!=0){
				//Insert n into the heap:
				int pos=heapSize++;
				int ppos;
				while (pos>0 && 
						frequencies[heap[ppos=(pos-1)/2]]>freq) {
					heap[pos]=heap[ppos];
					pos=ppos;
				}
				heap[pos]=n;
				max=n;
			}
		}

		// Make sure the tree has at least two leafs, so that
		// every used symbol gets a code length of at least 1.
		while (heapSize<2) {
			// Pads with zero-frequency leaves: only symbol 5 used adds 0, only symbol 0 used adds
			// 1, none used adds 1 and 2.
			heap[heapSize++]=max<2?++max:0;
		}

		this.codeCount=Math.max(max+1,this.minCount);

		int numLeafs=heapSize;
		int[] childs=new int[4*heapSize-2];
		int[] values=new int[2*heapSize-1];
		int numNodes=numLeafs;

		for (int i=0; i<numLeafs; i++) {
			int n=heap[i];
			childs[2*i]=n;
			childs[2*i+1]=-1;
			// The high bits hold the frequency and the low byte the subtree depth, so ties favour
			// shallower subtrees.
			values[i]=frequencies[n]<<8;
			heap[i]=i;
		}

		//Construct the Huffman tree by repeatedly combining
		// the least two frequent nodes.

		do {
			int first=heap[0];

			// Pops the minimum: the root hole moves down along the smaller children, then the old
			// last element is sifted up into it.
			int last=heap[--heapSize];

			//Propagate the hole down to the leafs
			int ppos=0;
			int path=1;

			while (path<heapSize) {
				if (path+1<heapSize && 
					values[heap[path]]>values[heap[path+1]] )
					path++;
				heap[ppos]=heap[path];
				ppos=path;
				path=path*2+1;
			}

			//Now propagate the last element down along path
			int lastVal=values[last];

			while ((path=ppos)> 0&&values[heap[ppos=(path-1)/2]]> lastVal) {
				heap[path]=heap[ppos];
			}
			heap[path]=last;
			// second is only peeked; the merged node replaces it at the root below, so each round
			// shrinks the heap by one.
			int second=heap[0];

			// Create a new node father first and second
			last=numNodes++;
			childs[2*last]=first;
			childs[2*last+1]=second;
			int minFreq=Math.min(values[first]& 0xff, values[second]& 0xff);
			// Adds both frequencies and keeps the larger depth plus one: (3<<8|0) and (5<<8|2)
			// give (8<<8|3).
			values[last]=values[first]+ values[second]-minFreq+1;

			//Again,propagate the hole down to the leafs
			ppos=0;
			path=1;
			while (path<heapSize) {
				if (path+1<heapSize && 
					values[heap[path]]>values[heap[path+1]] )
					path++;
				heap[ppos]=heap[path];
				ppos=path;
				path=path*2+1;
			}
			//And propagate the new element down along path
			lastVal=values[last];

			while ((path=ppos)> 0 && values[heap[ppos=(path-1)/2]]> lastVal) {
				heap[path]=heap[ppos];
			}
			heap[path]=last;
		} while (heapSize>1 );//do
		
		if (heap[0] != childs.length/2-1 ) 
			throw new RuntimeException("Weird!");
		buildLengths(childs);
	}

	final int totalBits() {
		int ret=0;
		for (int i=0;i<this.frequencies.length;i++) {
			ret+=this.frequencies[i]*this.codeLengths[i];
		}
		return ret;
	}

	/**
	 * Zero runs reach 138 and other runs repeat a length up to 6 times after one literal; lengths
	 * 4,4,4,4,4 count symbol 4 once and symbol 16 once. writeCodeLengths must match step for step.
	 */
	final void countCodeLengths(HuffmanTree optree) {
		byte oldLen=-1;
		int count=0;
		int maxCount=0;
		for (int i=0;i<codeCount;) {
			count=1;
			byte len;
			if ((len=codeLengths[i])==0) {
				maxCount=138;
			} else {
				maxCount=6;
				if (oldLen!=len) {
					optree.frequencies[len]++;
					count=0;
				}
			}
			oldLen=len;
			i++;
			while (i<codeCount && oldLen==codeLengths[i]) {
				i++;
				if (++count>=maxCount) break;
			}
			if (count < 3) {
				   optree.frequencies[oldLen] += count;
				} else if (oldLen != 0) {
				   optree.frequencies[16]++;
				} else if (count <= 10) {
				   optree.frequencies[17]++;
				} else {
				   optree.frequencies[18]++;
				}
		} //for
	}
	
	final void writeCodeLengths(HuffmanTree optree) {
		byte oldLen=-1;
		int count=0;
		int maxCount=0;
		for (int i=0; i < codeCount; ) {
			count=1;
			byte len;
			if ((len=codeLengths[i]) == 0) {
				maxCount=138;
			} else {
				maxCount=6;
				if (oldLen!=len) {
					optree.writeCode(len);
					count=0;
				}
			}
			oldLen=len;
			i++;
			while (i<codeCount && oldLen==codeLengths[i]) {
				i++;
				if (++count>=maxCount) break;
			}
			// Short runs go out as literals; 16 adds count-3 in 2 bits, 17 in 3 bits, 18 count-11
			// in 7, so 12 zeros write 18 then 1.
			if (count < 3) {
			      while (count-- > 0) optree.writeCode(oldLen);
			} else if (oldLen != 0) {
				optree.writeCode(16);
				this.output.bits.writeBits(count-3 , 2);
			} else if (count <= 10) {
				optree.writeCode(17);
				this.output.bits.writeBits(count-3 , 3);
			} else {
				optree.writeCode(18);
				this.output.bits.writeBits(count-11 , 7);
			}
		} //for
	}
}
