package B;

import java.nio.ByteBuffer;

public class c_2 {
    protected int a;
    protected ByteBuffer b;
    private int c;
    private int d;

    com.google.flatbuffers.Utf8 e = com.google.flatbuffers.Utf8.getDefault();


    protected int a(int index) {
        // The stored int is relative to its own position, not to the buffer start.
        return index + b.getInt(index);
    }

    protected int b(int vtableOffset) {
        // krátký je default 0, pokud klíč nenajdu
        return vtableOffset < d ? (int) b.getShort(c + vtableOffset) : 0;
    }



    protected void c(int pos, ByteBuffer buffer) {
        this.b = buffer;
        if (buffer != null) {
            this.a = pos;
            // The first int at pos is subtracted from pos, so the schema table sits that many
            // bytes before the record start.
            this.c = pos - this.b.getInt(pos); // spočítá adresu kde je schema
            // Its first short is the table's byte length; b() reads only below it.
            this.d = this.b.getShort(this.c);
        } else {
            this.a = 0;
            this.c = 0;
            this.d = 0;
        }
    }

    protected int d(int vecpos) {
        vecpos += this.a;

        // Adds 4 to skip the int length prefix at the target, so the result points at the first
        // element.
        return vecpos + this.b.getInt(vecpos) + 4;
    }

    protected int e(int vtableFieldIndex){

        vtableFieldIndex += this.a; // adresa field, na kterém je offset
        int offset = this.b.getInt(vtableFieldIndex); // offset field od block adresy
        int finalOffset = vtableFieldIndex + offset;
        return  this.b.getInt(finalOffset); // adresa hledané hodnoty
    }
}
