/*
 * Holds two fixed lookup tables of CAN bit rates, one for the arbitration phase and one for the
 * data phase. Each row pairs a display label and a bps value with a hex code string. The
 * tables are read through the two getters, and inside the module directly.
 */
package com.mibelio.canfd.sdk.model

/**
 * 波特率表。
 *
 * 值为 Int（bps）；末项"自定义" value=0，hexCode 为占位"—"。
 */
object BaudRate {

    /**
     * One table row. The last row of each table is 自定义 with value 0 and the default hexCode, so
     * value 0 marks the custom choice rather than a rate.
     */
    data class Entry(
        val displayName: String,
        val value: Int,
        val hexCode: String = "—",
    )

    /**
     * Arbitration rows run in ascending order from 5K to 1M and end with the custom row.
     */
    internal val ARBITRATION: List<Entry> = listOf(
        Entry("5K", 5_000, "01F31302"),
        Entry("10K", 10_000, "00F91302"),
        Entry("20K", 20_000, "007C1302"),
        Entry("40K", 40_000, "00630A02"),
        Entry("50K", 50_000, "00311302"),
        Entry("80K", 80_000, "001D1204"),
        Entry("100K", 100_000, "00181302"),
        Entry("125K", 125_000, "00131302"),
        Entry("200K", 200_000, "00130A02"),
        Entry("250K", 250_000, "00091302"),
        Entry("400K", 400_000, "00090A02"),
        Entry("500K", 500_000, "00070A02"),
        Entry("800K", 800_000, "00021006"),
        Entry("1M", 1_000_000, "00040702"),
        Entry("自定义", 0),
    )

    /**
     * Data-phase rows run in ascending order from 100K to 6M and end with the custom row.
     */
    internal val DATA: List<Entry> = listOf(
        Entry("100K", 100_000, "001D0E30"),
        Entry("125K", 125_000, "001F0A20"),
        Entry("200K", 200_000, "00130A20"),
        Entry("250K", 250_000, "000F0A20"),
        Entry("400K", 400_000, "00090A20"),
        Entry("500K", 500_000, "00070A20"),
        Entry("800K", 800_000, "000E0200"),
        Entry("1M", 1_000_000, "00020D40"),
        Entry("2M", 2_000_000, "00010930"),
        Entry("3M", 3_000_000, "00000D40"),
        Entry("4M", 4_000_000, "00000930"),
        Entry("5M", 5_000_000, "00000720"),
        Entry("6M", 6_000_000, "00000520"),
        Entry("自定义", 0),
    )

    /**
     * Both getters return the same list instance on every call.
     */
    fun getARBITRATION(): List<Entry> = ARBITRATION
    fun getDATA(): List<Entry> = DATA
}
