/*
 * Reads fields of a FlatBuffers-style table held in a ByteBuffer. reset points the reader at a
 * table start and finds its schema table. fieldOffset, indirect, vector and indirectInt then turn
 * the relative int offsets stored in the buffer into absolute indexes or values. position, vtable
 * and vtableSize are shared state, so reset must run before any other call.
 */
package B;

import java.nio.ByteBuffer;

public class FlatBufferTable {
    protected int position;
    protected ByteBuffer buffer;
    private int vtable;
    private int vtableSize;

    com.google.flatbuffers.Utf8 utf8 = com.google.flatbuffers.Utf8.getDefault();


    protected int indirect(int index) {
        // The stored int is relative to its own position, not to the buffer start.
        return index + buffer.getInt(index);
    }

    /**
     * Returns the short stored at vtableOffset inside the schema table. The bound check keeps the
     * read inside that table: with vtableSize 8, a vtableOffset of 10 gives 0 without touching the
     * buffer.
     */
    protected int fieldOffset(int vtableOffset) {
        // krátký je default 0, pokud klíč nenajdu
        return vtableOffset < vtableSize ? buffer.getShort(vtable + vtableOffset) : 0;
    }



    protected void reset(int pos, ByteBuffer buffer) {
        this.buffer = buffer;
        if (buffer != null) {
            this.position = pos;
            // The first int at pos is subtracted from pos, so the schema table sits that many
            // bytes before the record start.
            this.vtable = pos - this.buffer.getInt(pos); // spočítá adresu kde je schema
            // Its first short is the table's byte length; fieldOffset() reads only below it.
            this.vtableSize = this.buffer.getShort(this.vtable);
        } else {
            this.position = 0;
            this.vtable = 0;
            this.vtableSize = 0;
        }
    }

    /**
     * vecpos is relative to position and is followed once. For example, position 100, vecpos 8 and
     * the int 20 stored at 108 give 108 + 20 + 4 = 132.
     */
    protected int vector(int vecpos) {
        vecpos += this.position;

        // Adds 4 to skip the int length prefix at the target, so the result points at the first
        // element.
        return vecpos + this.buffer.getInt(vecpos) + 4;
    }

    /**
     * Adds position, follows the relative int stored there, and returns the int found at the
     * target rather than the target's index.
     */
    protected int indirectInt(int vtableFieldIndex){

        vtableFieldIndex += this.position; // adresa field, na kterém je offset
        int offset = this.buffer.getInt(vtableFieldIndex); // offset field od block adresy
        int finalOffset = vtableFieldIndex + offset;
        return  this.buffer.getInt(finalOffset); // adresa hledané hodnoty
    }
}
