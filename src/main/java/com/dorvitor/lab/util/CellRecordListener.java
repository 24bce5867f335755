package com.dorvitor.lab.util;

public interface CellRecordListener {
    /**
     * The tests show the record received is not the same object getCellRecord returns.
     */
    void onCellRecord(CellInfo2 record);
}
