package com.dorvitor.lab.util;

public interface CellRecordListener {
    void a(CellInfo2 record);
}
