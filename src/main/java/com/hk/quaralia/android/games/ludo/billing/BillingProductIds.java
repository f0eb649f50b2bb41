/*
 * Holds every product id as a public, mutable static field in stored encrypted form.
 * BillingManager's static initializer overwrites each field with its decrypted, trimmed value,
 * which is why these fields are not final. Code that reads them before BillingManager has loaded
 * sees the stored form instead of the real id.
 */
package com.hk.quaralia.android.games.ludo.billing;

public final class BillingProductIds
{
    /**
     * Owning this sku sets AppResources.UNLOCKED; queryInventory requests it explicitly, and
     * buying it triggers a fresh inventory query.
     */
    public static String skuMainAccount = "kU7/NE91r9HdgeICuwdkfg==";
    /**
     * queryInventory requests this sku explicitly next to the main account, and mapSkuToItems
     * grants nothing for it.
     */
    public static String skuBonusAccount = "QiCyS7OOFFnO1WL7N0hWcG1s/G42wHPqTMmiZ5c6/oE=";
    /**
     * Both coin packs are listed in coinSkus, and mapSkuToItems grants nothing for them.
     */
    public static String skuCoinsPack1 = "eqXzSzIdCy3tFjygE6ctfg==";
    public static String skuCoinsPack2 = "PSjIDNvyv+W/a9r9H2fl75x0PNE5J1HIKyfpsp0pWS4=";
    /**
     * skuProduct01 to skuProduct32 are all listed in productSkus, and each maps to one or two
     * items in mapSkuToItems.
     */
    public static String skuProduct01 = "kXjviYcKp+E2baV56gW/3g==";
    public static String skuProduct02 = "354kUAGdoKlakJsp5EMASg==";
    public static String skuProduct03 = "rCLDGi/zwUS+HXRqtldSGA==";
    public static String skuProduct04 = "UxpmSJ9ju4PwwJ/BfgGhJxWxD7CybLxJGqjQDcdYzRs=";
    public static String skuProduct05 = "ZhEcbFJgqHil7fW2b3MALOOtDEH4KWU+V+ZDg78jt04=";
    public static String skuProduct06 = "ENwA07BKV4fqzEN404m7TA==";
    public static String skuProduct07 = "cS2DJ0voEOUvOyfB5yatqNNrlrF6o4ce/POxPhPV6kQ=";
    public static String skuProduct08 = "b0byqb/IaXeN0blXIaLFQA==";
    public static String skuProduct09 = "HNzMLolpFQ2sQZD9cx15QA==";
    public static String skuProduct10 = "1HL0nyIu535DKiba3JvVt9O9uby5gWTYYO+667HZ8Go=";
    public static String skuProduct11 = "0AonLd4LIeAg6/FRic2xmA==";
    public static String skuProduct12 = "MnYmrDilL1i3nvedcCbaUQ==";
    public static String skuProduct13 = "skIZeJQYYx+z9R9K2uKWLtNrlrF6o4ce/POxPhPV6kQ=";
    public static String skuProduct14 = "5aOSge8MtLgjI7/XjrAOuA==";
    public static String skuProduct15 = "CHT1rN9HWW03E2H+uLpi/Ey8oEBtupqc/mDvcJw/W6A=";
    public static String skuProduct16 = "eeDXylY9EGxFn7CLHcd0lg==";
    public static String skuProduct17 = "589iovwi+BoLlu9l1lreig==";
    public static String skuProduct18 = "9E+c1CLl1M0OmPBC7CfAh4BzEHHheB1zGiMDesCdryQ=";
    public static String skuProduct19 = "ltoLNXUh/8l58vwwWMYPHA==";
    public static String skuProduct20 = "97HEwC4/7ySJJ9acd5bJxF5CWYpks8QMiMT1FIp7V74=";
    public static String skuProduct21 = "Rb13xF9SPkQK3KoFvKU7Uw==";
    public static String skuProduct22 = "IPPRqA58fi7knpM4lIMYMQ==";
    public static String skuProduct23 = "5za2ekz7JZm8urKahuioNA==";
    public static String skuProduct24 = "sbQqh6TP/Tv08d1eSnX+tg==";
    public static String skuProduct25 = "q4uTfFUW9raFZPIyKOjIpBf/qpOlOMAAzlagPA5Afv4=";
    public static String skuProduct26 = "3ccFpgSobbjHp459GPpWoA==";
    public static String skuProduct27 = "vONSz5uRj67S6C9EyDRzdw==";
    public static String skuProduct28 = "jAFI9YuIZmg8dTbjsLBd4A==";
    public static String skuProduct29 = "NCtOjBfdkAIQLKomsDJy4g==";
    public static String skuProduct30 = "oyuFQVtLPyaBbiKjZQzHNTJ/Z4Sjzp9tOCxM8eUcV14=";
    public static String skuProduct31 = "jAziKDapoMJ6+K+DUsy2vg==";
    public static String skuProduct32 = "1MK9V5sMmE0XdcRleOz4uNNrlrF6o4ce/POxPhPV6kQ=";
}
