/*
 * Holds the game's Achievement entries as public static final constants, each created once when
 * the class is first initialized and then shared by every reader. Two constructor forms appear:
 * four arguments for ITEM_1 to ITEM_15, and five for ITEM_0 and ITEM_21 to ITEM_68.
 * GamesManager.syncAchievements reads them by putting a subset of the five-argument entries into a
 * Hashtable keyed by their serviceId field, so that a string id read during a sync can be mapped
 * back to its constant object. Every entry's first argument equals the number in its field name,
 * and no entry uses 16 to 20.
 */
package com.hk.quaralia.android.games.ludo.model;

/**
 * The fields are final references only. The Achievement objects themselves are not frozen by this
 * declaration, and every caller shares the same instance. Any state changed on one object is
 * therefore seen through every reference to it, including the object GamesManager's lookup returns
 * for an id.
 */
public final class GameConstants {
    /**
     * ITEM_1 to ITEM_5 pass 0 as the second value and empty strings for both text arguments, so
     * they differ only in their first number. None of the four-argument entries is put into
     * GamesManager's lookup map, so a sync never matches them.
     */
    public static final Achievement ITEM_1 = new Achievement(1, 0, "", "");
    public static final Achievement ITEM_2 = new Achievement(2, 0, "", "");
    public static final Achievement ITEM_3 = new Achievement(3, 0, "", "");
    public static final Achievement ITEM_4 = new Achievement(4, 0, "", "");
    public static final Achievement ITEM_5 = new Achievement(5, 0, "", "");
    /**
     * ITEM_6 to ITEM_11 share the second value 15. Each of them carries two non-empty strings,
     * unlike ITEM_1 to ITEM_5.
     */
    public static final Achievement ITEM_6 = new Achievement(6, 15, "xs+1uCGfe6dbKkp5SijWWw==", "7c77YASMwlcB3aS4IPAx2g==");
    public static final Achievement ITEM_7 = new Achievement(7, 15, "4LLt+ZUATChT50JJbe1Hbg==", "gAU/btmEnC592fmCs/D/LQ==");
    public static final Achievement ITEM_8 = new Achievement(8, 15, "z3qoRM/axpinaoPq1KK+Sg==", "m2QdlJSVW0geDectTt4yJw==");
    public static final Achievement ITEM_9 = new Achievement(9, 15, "2CaHQbNpfiBXFFXrTm1ODQ==", "y9Gv/FV/eaReML674Do2Rg==");
    public static final Achievement ITEM_10 = new Achievement(10, 15, "rzOXJqESozAiejW+iqrB6w==", "PGrh5rfDutWDkpk45s8q2Q==");
    public static final Achievement ITEM_11 = new Achievement(11, 15, "T5erwyEEMKGEHU+R3pDYIw==", "43W2G72rIqqibtnuFXZrZA==");
    /**
     * ITEM_12 is the only entry with 4 as its second value.
     */
    public static final Achievement ITEM_12 = new Achievement(12, 4, "UFhedchEYf/DTLEBA5eLKg==", "UrnFS4mQdePr/5ii4iC7/g==");
    /**
     * ITEM_13 to ITEM_15 match ITEM_1 to ITEM_5 in their second value of 0 but, unlike them,
     * supply non-empty strings. Entries therefore cannot be told apart by the second value alone.
     */
    public static final Achievement ITEM_13 = new Achievement(13, 0, "yPalnN8IzJlYKIXw2CVjxA==", "b9GDXtzFE1qG8QgxyMUUVg==");
    public static final Achievement ITEM_14 = new Achievement(14, 0, "hLNbc1Vgc8jvVsETB07zTw==", "h2sTkkQMi3eifivrjTz78w==");
    public static final Achievement ITEM_15 = new Achievement(15, 0, "MSf770om47YqsgQPTLo25g==", "muCMd6W6mdV+aNj34Fkeow==");
    /**
     * ITEM_0 is declared after ITEM_15 but belongs to the five-argument group with 21 to 68. Its
     * serviceId is a key in GamesManager's lookup map, so serviceIds of registered entries must
     * stay distinct: a repeated key keeps only the entry put last.
     */
    public static final Achievement ITEM_0 = new Achievement(0, 11, "fGAuLYlYTMQZFajbzYna/A==", "2NkubS4J/C2jsC3VsYkDhQ==", "CgkImtLdo6UEEAIQAg");
    /**
     * From ITEM_21 on, every five-argument entry passes 11 as its second value, as ITEM_0 does.
     * The fifth arguments of ITEM_0 through ITEM_61 all differ from one another.
     */
    public static final Achievement ITEM_21 = new Achievement(21, 11, "cxrDuv0zm1lL8fxXtM/lOw==", "+TuUgalpYJY1ASnuBug+IQ==", "CgkImtLdo6UEEAIQAw");
    public static final Achievement ITEM_22 = new Achievement(22, 11, "7r1ypjRvewvUG+Mwpep7VQ==", "DmPj1JgTbRbqOFwIzMgwQA==", "CgkImtLdo6UEEAIQBA");
    public static final Achievement ITEM_23 = new Achievement(23, 11, "XMw2Why4Zn4MNc2Io4ilKQ==", "2ubpWVh9Nk/9MZ+icg6VLA==", "CgkImtLdo6UEEAIQBQ");
    public static final Achievement ITEM_24 = new Achievement(24, 11, "ZHcJDrJEhLdOQYSsD9XMfQ==", "Ch0j/zKjClX/bpUeDu1kHw==", "CgkImtLdo6UEEAIQCg");
    public static final Achievement ITEM_25 = new Achievement(25, 11, "SNFyyuzY4DSAPDkBNNhQbA==", "d5BzXHI1ks454n1AG7jAjg==", "CgkImtLdo6UEEAIQCw");
    public static final Achievement ITEM_26 = new Achievement(26, 11, "ngjc/5FmrLIUmXWH9jB4vg==", "VjhSVdIogEUyVzKlFowsIA==", "CgkImtLdo6UEEAIQEA");
    public static final Achievement ITEM_27 = new Achievement(27, 11, "T/pV4YoinATRzWERC/AlvA==", "BePBviE7sjjP6B+Ep5czZQ==", "CgkImtLdo6UEEAIQEQ");
    public static final Achievement ITEM_28 = new Achievement(28, 11, "FtBG6YSWHFFUe5oWWRgPSw==", "AcpC0vgZy44f/ATTQfjcKA==", "CgkImtLdo6UEEAIQHA");
    public static final Achievement ITEM_29 = new Achievement(29, 11, "ISm/jPpNguRweVifSm3qfA==", "fItdXNJ2v+EVBFdKmPl+Og==", "CgkImtLdo6UEEAIQHQ");
    public static final Achievement ITEM_30 = new Achievement(30, 11, "IF25n6Vvc5sk7gj6Vbdt+g==", "Q39vhDRYw1G9IA5lOBUJJw==", "CgkImtLdo6UEEAIQFg");
    public static final Achievement ITEM_31 = new Achievement(31, 11, "DvSwSpEMNATcZQcvWKOMMg==", "CQOWfuN0Xprv1oODkz/1Xg==", "CgkImtLdo6UEEAIQFw");
    public static final Achievement ITEM_32 = new Achievement(32, 11, "1gkpFKmlX3/elXo0IU76wg==", "R5bxXNHdo/o/hwrxb0DTiQ==", "CgkImtLdo6UEEAIQBg");
    public static final Achievement ITEM_33 = new Achievement(33, 11, "UNFEO2fnpn/t88jBB/4ZbA==", "SrSk+BqTKYlF+z2OcdMw0g==", "CgkImtLdo6UEEAIQBw");
    public static final Achievement ITEM_34 = new Achievement(34, 11, "Nms2BPmlwtQ6v1Qqk4xyuA==", "Dkz9A9A1ST+sN5zaiR4B5A==", "CgkImtLdo6UEEAIQCA");
    public static final Achievement ITEM_35 = new Achievement(35, 11, "i0noRGogwe9l5Yp0EKje6g==", "iQx59+fLxuzFp1bkShQ3mg==", "CgkImtLdo6UEEAIQCQ");
    public static final Achievement ITEM_36 = new Achievement(36, 11, "I0vTbleNLu6s8P1hv54/Mg==", "Hg9/6QGYKMYpzVyLeynE+A==", "CgkImtLdo6UEEAIQDA");
    public static final Achievement ITEM_37 = new Achievement(37, 11, "4dIgHnxZeIhtmzh/2fZPhg==", "U3qg9pqlGf0JVTFcKXRo3g==", "CgkImtLdo6UEEAIQDQ");
    public static final Achievement ITEM_38 = new Achievement(38, 11, "bFObX1oHMVtxFRfQsohuUg==", "FgwFnfYz6Y8cFaCmkK9XMw==", "CgkImtLdo6UEEAIQDg");
    public static final Achievement ITEM_39 = new Achievement(39, 11, "5MFdFELdCF+GxyNTPmmf7w==", "4dzdyX6eMpYei05GAKXZ/Q==", "CgkImtLdo6UEEAIQDw");
    public static final Achievement ITEM_40 = new Achievement(40, 11, "mbfOFv9fklZ8+ZYcsj9WRg==", "80GbidbRz0SElNkWGhDV2w==", "CgkImtLdo6UEEAIQEg");
    public static final Achievement ITEM_41 = new Achievement(41, 11, "lj+zEtDrohrGJo60CsmOow==", "vh/7po84SbC65Luhxx/PNQ==", "CgkImtLdo6UEEAIQEw");
    public static final Achievement ITEM_42 = new Achievement(42, 11, "zwtcTHWrKA5WOOMfaMWYlQ==", "KAfn5mCF4sBszk587MdWqw==", "CgkImtLdo6UEEAIQFA");
    public static final Achievement ITEM_43 = new Achievement(43, 11, "pgAaGeUKKpqsVgUCu7yPlQ==", "aHAJFzFTrfs3mJ3V9xz2jA==", "CgkImtLdo6UEEAIQFQ");
    public static final Achievement ITEM_44 = new Achievement(44, 11, "OehlwYbBOsEGEs3XPDQsgA==", "WReQMgdmvnVyO6KonM024Q==", "CgkImtLdo6UEEAIQGA");
    public static final Achievement ITEM_45 = new Achievement(45, 11, "DkbpW/RDTq249jm5jIftSw==", "XXtXorIVShvyvK1tv0i50g==", "CgkImtLdo6UEEAIQGQ");
    public static final Achievement ITEM_46 = new Achievement(46, 11, "jpDxbueuEVxOF5PAUSWrQA==", "vFn+NXB/RFtXgs4GsY2WIw==", "CgkImtLdo6UEEAIQGg");
    public static final Achievement ITEM_47 = new Achievement(47, 11, "gGPp0Tjr/YYuIGPBKEkHiw==", "CRlrUfOe4y8FRKbWXEHsUw==", "CgkImtLdo6UEEAIQGw");
    public static final Achievement ITEM_48 = new Achievement(48, 11, "A9lG3GqsU5iv7dq4iE6LjA==", "tjAhoBk7iOlsKz6s/Dca+g==", "CgkImtLdo6UEEAIQHg");
    public static final Achievement ITEM_49 = new Achievement(49, 11, "3Yq//tVCpPU7Kvfu74czRQ==", "gqpalt4a6xTkWCuszC7lbw==", "CgkImtLdo6UEEAIQHw");
    public static final Achievement ITEM_50 = new Achievement(50, 11, "BVVPh0iTjcGHFKI6iBCmBQ==", "BRpYdLcsENt/u8H16A4gkw==", "CgkImtLdo6UEEAIQIA");
    public static final Achievement ITEM_51 = new Achievement(51, 11, "CfZsu4cZs3hZbqXeLHfuIw==", "998QlKnHMrI2p94GAEpExA==", "CgkImtLdo6UEEAIQIQ");
    public static final Achievement ITEM_52 = new Achievement(52, 11, "jVTkUa/8PBeMfis4vKwhXQ==", "v4bj9YyYYbEehMkq3/WOXQ==", "CgkImtLdo6UEEAIQJA");
    public static final Achievement ITEM_53 = new Achievement(53, 11, "q3U9snB2y7ZEfEwSpjC4DQ==", "O067/2ILzXtaEkBYB65Stw==", "CgkImtLdo6UEEAIQJQ");
    public static final Achievement ITEM_54 = new Achievement(54, 11, "wurp16a3CoTCoW+aSI6MbA==", "XM37naOkWaGcFvvUtKihTg==", "CgkImtLdo6UEEAIQJg");
    public static final Achievement ITEM_55 = new Achievement(55, 11, "+fm+00J4lYFeI0qPeR/xyg==", "X7UAuHDVk+GmSOzWFxxTXg==", "CgkImtLdo6UEEAIQJw");
    public static final Achievement ITEM_56 = new Achievement(56, 11, "p3VLs4HdUjH+qTOKgR0daQ==", "T0gkXMV4cHF4sl5RaJxRNQ==", "CgkImtLdo6UEEAIQIg");
    public static final Achievement ITEM_57 = new Achievement(57, 11, "IHBTxWWluYDtN58fStAE4Q==", "xBEN0qD33371uHUNT0qbOA==", "CgkImtLdo6UEEAIQIw");
    public static final Achievement ITEM_58 = new Achievement(58, 11, "h9rB853qMXCHhP3yCWwUiA==", "OMVsd2xS3RNbQAJTo231aQ==", "CgkImtLdo6UEEAIQKA");
    public static final Achievement ITEM_59 = new Achievement(59, 11, "STZThhFDY+Dg8OM914XQUA==", "MbklJZ3PDgmHjUtSHM9Mgw==", "CgkImtLdo6UEEAIQKQ");
    public static final Achievement ITEM_60 = new Achievement(60, 11, "slRag5nO+gSC/JKnXx0K/w==", "Vp7jHTDKT0HHZS4Hzo+1UA==", "CgkImtLdo6UEEAIQKg");
    public static final Achievement ITEM_61 = new Achievement(61, 11, "MhG/pX9KeFaAn260JCiiCQ==", "kVsDQVgn130yJFR6AqgWeA==", "CgkImtLdo6UEEAIQKw");
    /**
     * ITEM_62 to ITEM_68 pass an empty fifth argument. GamesManager puts none of them into its
     * lookup map, so ids read during a sync never resolve to these entries.
     */
    public static final Achievement ITEM_62 = new Achievement(62, 11, "bccexSfwU2uwiwUalKh8bA==", "ffW+N+V5bZuZ6v8eE1cUsw==", "");
    public static final Achievement ITEM_63 = new Achievement(63, 11, "lc7DcW+USbbUxpKJXr0XXQ==", "+s1C2S58FiaA/LE/9ARk6w==", "");
    public static final Achievement ITEM_64 = new Achievement(64, 11, "woAGVHS+A7dy8TWg5BXDBw==", "cw9U1yeOZ3IxFFRIYkUR2w==", "");
    public static final Achievement ITEM_65 = new Achievement(65, 11, "XBYT0Am2mfrPGO3nzckY6Q==", "5kOD3KMSepzByl1n1F4oPA==", "");
    public static final Achievement ITEM_66 = new Achievement(66, 11, "il4liUThkVdUp24B59YyLQ==", "2JHShF1k7R7bcGQAh38exw==", "");
    public static final Achievement ITEM_67 = new Achievement(67, 11, "6Pos+LVFoDR1WhyvU44I/Q==", "MbuSoRILaGJi1jAoUR0kvQ==", "");
    /**
     * The lookup map is filled from an explicit list of puts in GamesManager.syncAchievements
     * rather than from this class. A new entry added here is only matched during a sync once a put
     * for it is added there. The map is built once and is rebuilt only after signOut discards it.
     */
    public static final Achievement ITEM_68 = new Achievement(68, 11, "3qc9Fr+JzoJUZhAbO+qxgg==", "T6jLD3WLox/ffaE3E5bqyw==", "");
}
