/*
 * Builds a tree of boxes in memory and writes it out as big-endian bytes. Each box has a size and
 * a four-character type, in the box layout of the ISO base media (MP4) file format. An Atom holds
 * either raw data or child atoms, never both. setData and addChild keep the cached size current,
 * and toBytes uses that size to allocate its buffer. findChild walks the tree by dotted type
 * paths, and toString prints the serialized bytes as hex.
 */
package com.lansosdk.box;

final class Atom {
    /**
     * Total serialized length in bytes, header included; updateSize keeps it current, and parents
     * sum it when they compute their own size.
     */
    private int size;
    private int type;

    private byte[] data;
    private Atom[] children;

    /**
     * -1 marks a plain box with no version/flags field; 0 or more adds a 4-byte version-and-flags
     * field to the header.
     */
    private byte version;
    private int flags;

    /**
     * Plain box with an 8-byte header (size and type) and no version/flags field, so flags is
     * stored but toBytes never writes it.
     */
    public Atom(String type) {
        int flags = 0;

        this.size = 8;
        this.type = packType(type);
        this.data = null;
        this.children = null;
        this.version = -1;
        this.flags = flags;
    }

    /**
     * Full box with version 0 plus flags, so an empty one is 12 bytes.
     */
    public Atom(String type, int flags) {
        this.size = 8;
        this.type = packType(type);
        this.data = null;
        this.children = null;
        this.version = 0;
        this.flags = flags;
        this.size += 4;
    }

    /**
     * Size is the header (8 bytes, or 12 with version) plus the data length or the sum of the
     * children's cached sizes. A child changed after it was added is not summed again, so fill
     * children before adding them.
     */
    private void updateSize() {
        int size = 8;

        if (this.version >= 0) {
            size += 4;
        }

        if (this.data != null) {
            size += this.data.length;
        } else if (this.children != null) {
            for (Atom child : this.children) {
                size += child.size;
            }
        }

        this.size = size;
    }

    public final int getSize() {
        return this.size;
    }

    /**
     * Packs the first four characters big-endian, e.g. "moov" gives 0x6D6F6F76. Fewer than four
     * characters throws StringIndexOutOfBoundsException, and extra characters are ignored.
     */
    private static int packType(String type) {
        return 0 | (byte) type.charAt(0) << 24 | (byte) type.charAt(1) << 16 | (byte) type.charAt(2) << 8 | (byte) type.charAt(3);
    }

    /**
     * Refused once children exist. The array is kept by reference, so later edits to its contents
     * appear in toBytes, and passing null clears the data.
     */
    public final boolean setData(byte[] data) {
        if (this.children != null) {
            return false;
        }
        this.data = data;
        updateSize();
        return true;
    }

    public final byte[] getData() {
        return this.data;
    }


    /**
     * Refused once data is set. Each call copies the array into one a slot longer, so adding n
     * children costs O(n²) copying.
     */
    public final boolean addChild(Atom child) {
        if (this.data != null) {
            return false;
        }
        int newLength = 1;
        if (this.children != null) {
            newLength += this.children.length;
        }
        Atom[] newChildren = new Atom[newLength];
        if (this.children != null) {
            System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
        }
        newChildren[(newLength - 1)] = child;
        this.children = newChildren;
        updateSize();
        return true;
    }

    /**
     * 按"a.b.c"形式的路径逐级查找子节点, 找不到时返回null.
     */
    public final Atom findChild(String type) {
        Atom current = this;

        search:
        for (; ; ) {
            if (current.children == null) {
                return null;
            }
            Atom[] currentChildren;
            // Splits off only the first path segment, e.g. "moov.trak.mdia" gives ["moov",
            // "trak.mdia"], and the rest is searched one level down.
            String[] types = type.split("\\.", 2);
            int count = (currentChildren = current.children).length;
            for (int j = 0; j < count; j++) {
                String childType;
                Atom child = currentChildren[j];
                // Turns the child's packed type back into four characters so it can be compared
                // with the segment.
                childType = "" + (char) (byte) (child.type >>> 24);
                childType = childType + (char) (byte) (child.type >> 16);
                childType = childType + (char) (byte) (child.type >> 8);
                childType = childType + (char) (byte) child.type;
                // The first child with a matching type wins, so later duplicates are never
                // reached.
                if (childType.equals(types[0])) {
                    if (types.length == 1) {
                        return child;
                    }
                    type = types[1];
                    current = child;
                    continue search;
                }
            }
            // No child matched this segment.
            return null;
        }
    }

    /**
     * Writes the big-endian size and type, then the version and the low 24 bits of flags when
     * present, then the data or each child's own bytes in order. The buffer length comes from the
     * cached size.
     */
    public final byte[] toBytes() {
        byte[] result = new byte[this.size];
        int offset = 0;

        result[(offset++)] = ((byte) (this.size >>> 24));
        result[(offset++)] = ((byte) (this.size >> 16));
        result[(offset++)] = ((byte) (this.size >> 8));
        result[(offset++)] = ((byte) this.size);

        result[(offset++)] = ((byte) (this.type >>> 24));
        result[(offset++)] = ((byte) (this.type >> 16));
        result[(offset++)] = ((byte) (this.type >> 8));
        result[(offset++)] = ((byte) this.type);

        if (this.version >= 0) {
            result[(offset++)] = this.version;
            result[(offset++)] = ((byte) (this.flags >> 16));
            result[(offset++)] = ((byte) (this.flags >> 8));
            result[(offset++)] = ((byte) this.flags);
        }

        if (this.data != null) {
            System.arraycopy(this.data, 0, result, offset, this.data.length);
        } else if (this.children != null) {
            Atom[] currentChildren;
            int count = (currentChildren = this.children).length;
            for (int j = 0; j < count; j++) {
                Atom child = currentChildren[j];
                byte[] childBytes = child.toBytes();
                System.arraycopy(childBytes, 0, result, offset, childBytes.length);
                offset += childBytes.length;
            }
        }

        return result;
    }

    @Override
    public final String toString() {
        String str = "";
        byte[] bytes = toBytes();
        int idx = 0;
        for (byte b : bytes) {
            // Starts a new line after every 8 values, e.g. a 12-byte full box prints 8 values then
            // 4. Values on a line are joined by ", ", the last value on a line gets only a comma,
            // and the final value gets nothing.
            if ((idx % 8 == 0) && (idx > 0)) {
                str = str + '\n';
            }
            str = str + String.format("0x%02X", Byte.valueOf(b));
            if (idx < bytes.length - 1) {
                str = str + ',';

                if (idx % 8 < 7)
                    str = str + ' ';
            }
            idx++;
        }
        return str + '\n';
    }
}
