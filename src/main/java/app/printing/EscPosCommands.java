package app.printing;

/**
 * ESC/POS command bytes written by BluetoothPrinter and CashClosingPrinter (standard Epson
 * ESC/POS values).
 */
public class EscPosCommands {

    /** ESC @ : initialise the printer. */
    public static final byte[] INIT = {0x1B, 0x40};
    /** LF : print and feed one line. */
    public static final byte[] FEED_LINE = {0x0A};

    /** ESC a n : justification left (0), centre (1), right (2). */
    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ESC_ALIGN_RIGHT = {0x1B, 0x61, 0x02};

    /** ESC D n1 n2 NUL : horizontal tab positions at columns 20 and 28. */
    public static final byte[] ESC_HORIZONTAL_CENTERS = {0x1B, 0x44, 20, 28, 0x00};

    /** ESC r 0 : print colour 1 (the default, black). */
    public static final byte[] ESC_FONT_COLOR_DEFAULT = {0x1B, 0x72, 0x00};
    /** FS ! 1 then ESC ! 1 : select the small font (font B) for both character sets. */
    public static final byte[] FS_FONT_ALIGN = {0x1C, 0x21, 0x01, 0x1B, 0x21, 0x01};
    /** ESC E 0 : emphasised (bold) off. */
    public static final byte[] ESC_CANCEL_BOLD = {0x1B, 0x45, 0x00};

    /** GS V 66 0 : feed to the cutter and do a partial cut. */
    public static final byte[] FEED_PAPER_AND_CUT = {0x1D, 0x56, 0x42, 0x00};
}
