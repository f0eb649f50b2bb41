/*
 * Decrypts the billing key and every product id once when the class loads. It then drives an
 * IabHelper whose results come back to this object's listener methods and are passed on to a
 * PurchaseCallback. The constructor starts setup, and a successful setup chains into
 * queryInventory. Each inventory result is checked against the 36 tracked skus: it sets
 * AppResources.UNLOCKED and showAds, grants mapped items for prefix-matching skus through
 * mapSkuToItems and AchievementTracker, and consumes suffix-matching skus. A finished purchase
 * goes down the same paths: an unlocking or prefix sku triggers a fresh inventory query, and a
 * suffix sku is consumed at once.
 */
package com.hk.quaralia.android.games.ludo.billing;

import android.app.Activity;
import android.content.Intent;

import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.billing.data.IabHelper;
import com.hk.quaralia.android.games.ludo.billing.data.Inventory;
import com.hk.quaralia.android.games.ludo.billing.data.OnConsumeListener;
import com.hk.quaralia.android.games.ludo.billing.data.OnIabSetupListener;
import com.hk.quaralia.android.games.ludo.billing.data.OnInventoryListener;
import com.hk.quaralia.android.games.ludo.billing.data.OnPurchaseListener;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.util.AesCipher;

import java.util.Vector;

/**
 * Runs the billing flow: setup, then an inventory query, then ownership scanning, with purchase
 * and consume callbacks. status and inventory are volatile so other threads can read them.
 */
public final class BillingManager implements OnIabSetupListener, OnInventoryListener, OnPurchaseListener, OnConsumeListener
{

    /**
     * Kept in stored form until the static block replaces it with the trimmed AesCipher.decrypt
     * result, which is what IabHelper later receives in the constructor.
     */
    private static String publicKey = "iTK1jkvYqfJivEzzfzRnSpepb8npNcAlZ+hDfaLWHn9R7QQW9flci9EMm4twh3o6+ezZWY57kCOyHd9sFlc4OIhrlQW53NO+QymwePwJQEPV9SuS/dIzOlUJPkSe4eZNzoa9I6VOjPPyZvP3gFpEnrABUVHm6kCfvb7/YaeioI4SxQz5vquuR6/8MzxovQTZRJkIq0IZSjAOwGRhAQjajLYQ92KZ6YaH7EP/Ba7aXK/3qnLx7yZK6icrqtFYwB25pc+r05xStEyNi2VEWM0htVfEKSogkvaR9FPDzWrm5izWf/jzH1BheJhN2KH2kkGtOXnjsvPGwJx0DGmFD41kMlzyNK7qQhVRDAwdXowDZvA2AoClctgPDtZ+ndQN1v9beieK4Up81wDiQlSSjFoyW3g/GBnwABsFqkk14QBJdfHuwmn9JPP6l7rKMgipZNG0Cl3vSQ8tXOEqBywclMNPBKm78OnKT1KTl2MId+MCEkdBZgfIhSh1pXF4u7rC42pOV3o2z6rPaivAurN477sGcQ==";
    public static String encryptionKey = "vIvbduZRIxI27YSQZJiTyA==";
    /**
     * A sku ending with this value is consumed, both right after a successful purchase and
     * whenever an inventory scan finds it owned.
     */
    public static String subscriptionSuffix = "/otcXR3F+aQ9tS4LOnsCmA==";
    /**
     * A sku starting with this value grants its mapped items; this test runs before the suffix
     * test, so a sku matching both is granted and not consumed.
     */
    public static String subscriptionPrefix = "ZIXZnQ7SnNSeQz8EJDkVtQ==";

    // Decode the stored key and product ids
    static
    {
        // Static initializers run in textual order, so this block finishes before coinSkus and
        // productSkus are built, and those arrays hold the decrypted values. If any decrypt
        // throws, the empty catch ends the block and every later field keeps its stored form.
        try
        {
            publicKey = AesCipher.decrypt(publicKey)
                .trim();
            encryptionKey = AesCipher.decrypt(encryptionKey)
                .trim();
            subscriptionSuffix = AesCipher.decrypt(subscriptionSuffix)
                .trim();
            subscriptionPrefix = AesCipher.decrypt(subscriptionPrefix)
                .trim();
            BillingProductIds.skuMainAccount = AesCipher.decrypt(BillingProductIds.skuMainAccount)
                .trim();
            BillingProductIds.skuBonusAccount = AesCipher.decrypt(BillingProductIds.skuBonusAccount)
                .trim();
            BillingProductIds.skuCoinsPack1 = AesCipher.decrypt(BillingProductIds.skuCoinsPack1)
                .trim();
            BillingProductIds.skuCoinsPack2 = AesCipher.decrypt(BillingProductIds.skuCoinsPack2)
                .trim();
            BillingProductIds.skuProduct01 = AesCipher.decrypt(BillingProductIds.skuProduct01)
                .trim();
            BillingProductIds.skuProduct02 = AesCipher.decrypt(BillingProductIds.skuProduct02)
                .trim();
            BillingProductIds.skuProduct03 = AesCipher.decrypt(BillingProductIds.skuProduct03)
                .trim();
            BillingProductIds.skuProduct04 = AesCipher.decrypt(BillingProductIds.skuProduct04)
                .trim();
            BillingProductIds.skuProduct05 = AesCipher.decrypt(BillingProductIds.skuProduct05)
                .trim();
            BillingProductIds.skuProduct06 = AesCipher.decrypt(BillingProductIds.skuProduct06)
                .trim();
            BillingProductIds.skuProduct07 = AesCipher.decrypt(BillingProductIds.skuProduct07)
                .trim();
            BillingProductIds.skuProduct08 = AesCipher.decrypt(BillingProductIds.skuProduct08)
                .trim();
            BillingProductIds.skuProduct09 = AesCipher.decrypt(BillingProductIds.skuProduct09)
                .trim();
            BillingProductIds.skuProduct10 = AesCipher.decrypt(BillingProductIds.skuProduct10)
                .trim();
            BillingProductIds.skuProduct11 = AesCipher.decrypt(BillingProductIds.skuProduct11)
                .trim();
            BillingProductIds.skuProduct12 = AesCipher.decrypt(BillingProductIds.skuProduct12)
                .trim();
            BillingProductIds.skuProduct13 = AesCipher.decrypt(BillingProductIds.skuProduct13)
                .trim();
            BillingProductIds.skuProduct14 = AesCipher.decrypt(BillingProductIds.skuProduct14)
                .trim();
            BillingProductIds.skuProduct15 = AesCipher.decrypt(BillingProductIds.skuProduct15)
                .trim();
            BillingProductIds.skuProduct16 = AesCipher.decrypt(BillingProductIds.skuProduct16)
                .trim();
            BillingProductIds.skuProduct17 = AesCipher.decrypt(BillingProductIds.skuProduct17)
                .trim();
            BillingProductIds.skuProduct18 = AesCipher.decrypt(BillingProductIds.skuProduct18)
                .trim();
            BillingProductIds.skuProduct19 = AesCipher.decrypt(BillingProductIds.skuProduct19)
                .trim();
            BillingProductIds.skuProduct20 = AesCipher.decrypt(BillingProductIds.skuProduct20)
                .trim();
            BillingProductIds.skuProduct21 = AesCipher.decrypt(BillingProductIds.skuProduct21)
                .trim();
            BillingProductIds.skuProduct22 = AesCipher.decrypt(BillingProductIds.skuProduct22)
                .trim();
            BillingProductIds.skuProduct23 = AesCipher.decrypt(BillingProductIds.skuProduct23)
                .trim();
            BillingProductIds.skuProduct24 = AesCipher.decrypt(BillingProductIds.skuProduct24)
                .trim();
            BillingProductIds.skuProduct25 = AesCipher.decrypt(BillingProductIds.skuProduct25)
                .trim();
            BillingProductIds.skuProduct26 = AesCipher.decrypt(BillingProductIds.skuProduct26)
                .trim();
            BillingProductIds.skuProduct27 = AesCipher.decrypt(BillingProductIds.skuProduct27)
                .trim();
            BillingProductIds.skuProduct28 = AesCipher.decrypt(BillingProductIds.skuProduct28)
                .trim();
            BillingProductIds.skuProduct29 = AesCipher.decrypt(BillingProductIds.skuProduct29)
                .trim();
            BillingProductIds.skuProduct30 = AesCipher.decrypt(BillingProductIds.skuProduct30)
                .trim();
            BillingProductIds.skuProduct31 = AesCipher.decrypt(BillingProductIds.skuProduct31)
                .trim();
            BillingProductIds.skuProduct32 = AesCipher.decrypt(BillingProductIds.skuProduct32)
                .trim();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Both coin skus go into ownedSkus, so owning either one also clears showAds during a scan.
     */
    public static final String[] coinSkus = new String[] {
            BillingProductIds.skuCoinsPack1, BillingProductIds.skuCoinsPack2
    };

    /**
     * Holds all 32 product skus; each is copied into ownedSkus and checked on every inventory
     * scan.
     */
    public static final String[] productSkus = new String[] {
            BillingProductIds.skuProduct01, BillingProductIds.skuProduct28, BillingProductIds.skuProduct03,
            BillingProductIds.skuProduct04, BillingProductIds.skuProduct05, BillingProductIds.skuProduct06,
            BillingProductIds.skuProduct07, BillingProductIds.skuProduct08, BillingProductIds.skuProduct09,
            BillingProductIds.skuProduct10, BillingProductIds.skuProduct11, BillingProductIds.skuProduct12,
            BillingProductIds.skuProduct13, BillingProductIds.skuProduct14, BillingProductIds.skuProduct15,
            BillingProductIds.skuProduct16, BillingProductIds.skuProduct17, BillingProductIds.skuProduct18,
            BillingProductIds.skuProduct19, BillingProductIds.skuProduct20, BillingProductIds.skuProduct21,
            BillingProductIds.skuProduct22, BillingProductIds.skuProduct23, BillingProductIds.skuProduct24,
            BillingProductIds.skuProduct25, BillingProductIds.skuProduct26, BillingProductIds.skuProduct27,
            BillingProductIds.skuProduct02, BillingProductIds.skuProduct29, BillingProductIds.skuProduct30,
            BillingProductIds.skuProduct31, BillingProductIds.skuProduct32
    };

    /**
     * Raw Vector of String skus, filled once in the constructor in this order: main, bonus, the
     * two coin skus, then the 32 product skus, 36 entries in all.
     */
    private Vector ownedSkus = new Vector();
    private PurchaseCallback callback = null;
    /**
     * Set to null by release; every other method dereferences it without a check.
     */
    private IabHelper helper;
    private Activity activity;

    // 1 idle, 2 request in progress, 3 inventory query failed, 4 finished
    public volatile int status = 1;
    public volatile Inventory inventory = null;

    /**
     * Setup starts before the constructor returns, so callback must already be able to take
     * onRequestFinished from setup or from the chained inventory query.
     */
    public BillingManager(Activity activity, PurchaseCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
        ownedSkus.add(BillingProductIds.skuMainAccount);
        ownedSkus.add(BillingProductIds.skuBonusAccount);
        for (int i = 0; i < coinSkus.length; i++)
        {
            ownedSkus.add(coinSkus[i]);
        }
        for (int i = 0; i < productSkus.length; i++)
        {
            ownedSkus.add(productSkus[i]);
        }
        // publicKey already holds its decrypted value here, because the static block ran when the
        // class loaded.
        helper = new IabHelper(activity, publicKey);
        helper.startSetup(this);
    }

    /**
     * Clears items, then adds the GameConstants entries for one product sku. Any other sku,
     * including the main, bonus and coin skus, leaves items empty. Products 05, 10, 15, 20, 25 and
     * 30 add two entries each; the others add one. sku must not be null, because equals is called
     * on it.
     */
    public static void mapSkuToItems(String sku, Vector items)
    {
        items.clear();
        if (sku.equals(BillingProductIds.skuProduct01))
        {
            items.add(GameConstants.ITEM_32);
        }
        else if (sku.equals(BillingProductIds.skuProduct02))
        {
            items.add(GameConstants.ITEM_33);
        }
        else if (sku.equals(BillingProductIds.skuProduct03))
        {
            items.add(GameConstants.ITEM_34);
        }
        else if (sku.equals(BillingProductIds.skuProduct04))
        {
            items.add(GameConstants.ITEM_35);
        }
        else if (sku.equals(BillingProductIds.skuProduct05))
        {
            items.add(GameConstants.ITEM_24);
            items.add(GameConstants.ITEM_25);
        }
        else if (sku.equals(BillingProductIds.skuProduct06))
        {
            items.add(GameConstants.ITEM_36);
        }
        else if (sku.equals(BillingProductIds.skuProduct07))
        {
            items.add(GameConstants.ITEM_37);
        }
        else if (sku.equals(BillingProductIds.skuProduct08))
        {
            items.add(GameConstants.ITEM_38);
        }
        else if (sku.equals(BillingProductIds.skuProduct09))
        {
            items.add(GameConstants.ITEM_39);
        }
        else if (sku.equals(BillingProductIds.skuProduct10))
        {
            items.add(GameConstants.ITEM_26);
            items.add(GameConstants.ITEM_27);
        }
        else if (sku.equals(BillingProductIds.skuProduct11))
        {
            items.add(GameConstants.ITEM_40);
        }
        else if (sku.equals(BillingProductIds.skuProduct12))
        {
            items.add(GameConstants.ITEM_41);
        }
        else if (sku.equals(BillingProductIds.skuProduct13))
        {
            items.add(GameConstants.ITEM_42);
        }
        else if (sku.equals(BillingProductIds.skuProduct14))
        {
            items.add(GameConstants.ITEM_43);
        }
        else if (sku.equals(BillingProductIds.skuProduct15))
        {
            items.add(GameConstants.ITEM_30);
            items.add(GameConstants.ITEM_31);
        }
        else if (sku.equals(BillingProductIds.skuProduct16))
        {
            items.add(GameConstants.ITEM_44);
        }
        else if (sku.equals(BillingProductIds.skuProduct17))
        {
            items.add(GameConstants.ITEM_45);
        }
        else if (sku.equals(BillingProductIds.skuProduct18))
        {
            items.add(GameConstants.ITEM_46);
        }
        else if (sku.equals(BillingProductIds.skuProduct19))
        {
            items.add(GameConstants.ITEM_47);
        }
        else if (sku.equals(BillingProductIds.skuProduct20))
        {
            items.add(GameConstants.ITEM_28);
            items.add(GameConstants.ITEM_29);
        }
        else if (sku.equals(BillingProductIds.skuProduct21))
        {
            items.add(GameConstants.ITEM_48);
        }
        else if (sku.equals(BillingProductIds.skuProduct22))
        {
            items.add(GameConstants.ITEM_49);
        }
        else if (sku.equals(BillingProductIds.skuProduct23))
        {
            items.add(GameConstants.ITEM_50);
        }
        else if (sku.equals(BillingProductIds.skuProduct24))
        {
            items.add(GameConstants.ITEM_51);
        }
        else if (sku.equals(BillingProductIds.skuProduct25))
        {
            items.add(GameConstants.ITEM_56);
            items.add(GameConstants.ITEM_57);
        }
        else if (sku.equals(BillingProductIds.skuProduct26))
        {
            items.add(GameConstants.ITEM_52);
        }
        else if (sku.equals(BillingProductIds.skuProduct27))
        {
            items.add(GameConstants.ITEM_53);
        }
        else if (sku.equals(BillingProductIds.skuProduct28))
        {
            items.add(GameConstants.ITEM_58);
        }
        else if (sku.equals(BillingProductIds.skuProduct29))
        {
            items.add(GameConstants.ITEM_59);
        }
        else if (sku.equals(BillingProductIds.skuProduct30))
        {
            items.add(GameConstants.ITEM_54);
            items.add(GameConstants.ITEM_55);
        }
        else if (sku.equals(BillingProductIds.skuProduct31))
        {
            items.add(GameConstants.ITEM_60);
        }
        else if (sku.equals(BillingProductIds.skuProduct32))
        {
            items.add(GameConstants.ITEM_61);
        }
    }

    /**
     * Does nothing until an inventory has been stored, so a call made before the first successful
     * query is dropped and status is left unchanged. The flow uses the "inapp" type with an empty
     * string as the last argument, and its result arrives at onPurchaseFinished.
     */
    public final void launchPurchase(String sku)
    {
        if (inventory != null)
        {
            status = 2;
            helper.launchPurchaseFlow(activity, sku, "inapp", this, "");
        }
    }

    /**
     * Hands the hosting Activity's result to helper and discards helper's return value.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onSetupFinished(GameEvent response)
    {
        // A failed setup ends at status 4 with inventory still null, so launchPurchase stays
        // inert. A successful setup moves status to 2 inside queryInventory.
        if (!response.isSuccess())
        {
            status = 4;
            String message =
                    "onIabSetupFinished:" + response.getResponse() + ":" + response.getMessage();
            AppResources.logDebug();
            callback.onRequestFinished();
        }
        else
            queryInventory();
    }

    @Override
    public final void onInventoryReceived(GameEvent response, Inventory inv)
    {
        // A failed query leaves inventory at its earlier value, so a previous successful result is
        // still scanned below.
        if (response.isSuccess())
        {
            status = 4;
            inventory = inv;
        }
        else
        {
            status = 3;
        }
        new StringBuilder("SetupStatus:").append(status)
            .append(", SetupSucceeded:")
            .append(inventory != null)
            .toString();
        AppResources.logDebug();

        // cleared again as soon as any owned product is found
        AppResources.showAds = true;
        if (inventory != null)
        {
            // Only the main account purchase decides UNLOCKED, and it is reassigned on every scan
            // that has an inventory.
            AppResources.UNLOCKED = inventory.hasPurchase(BillingProductIds.skuMainAccount);
            // Used as a flag, so AchievementTracker.recompute runs once after the loop however
            // many prefix skus are owned.
            int recompute = 0;
            for (int i = 0; i < ownedSkus.size(); i++)
            {
                String sku = (String)ownedSkus.elementAt(i);
                if (inventory.hasPurchase(sku))
                {
                    if (AppResources.showAds)
                        AppResources.showAds = false;
                    // The prefix test comes before the suffix test, so a sku that matches both is
                    // granted and never consumed here.
                    if (sku.startsWith(subscriptionPrefix))
                    {
                        // mapSkuToItems clears and refills the shared AchievementTracker.cachedIds
                        // vector, and its entries are read back as Achievement. For example, an
                        // owned prefix sku that maps to two items registers both before the loop
                        // moves to the next sku.
                        mapSkuToItems(sku, AchievementTracker.cachedIds);
                        for (int j = 0; j < AchievementTracker.cachedIds.size(); j++)
                            AchievementTracker.registerGroup(
                                (Achievement)AchievementTracker.cachedIds.elementAt(j));
                        recompute = 1;
                    }
                    else if (sku.endsWith(subscriptionSuffix))
                        helper.consumeAsync(inventory.getPurchase(sku), this);
                }
            }
            if (recompute == 1)
                AchievementTracker.recompute();
        }
        // Runs whether or not the query succeeded and whether or not anything was owned.
        callback.onRequestFinished();
    }

    @Override
    public final void onPurchaseFinished(GameEvent response, GameAction purchase)
    {
        // The raw purchase result reaches the callback before any success check, so failed
        // purchases are reported too.
        callback.onInventoryQueried(response, purchase);
        if (response.isSuccess())
        {
            String sku = purchase.getSku();
            // Main account and prefix purchases are applied through a re-query: the new scan sets
            // UNLOCKED or grants items, and status stays 2 until onInventoryReceived sets it.
            if (sku.equals(BillingProductIds.skuMainAccount) ||
                    sku.startsWith(subscriptionPrefix))
            {
                queryInventory();
                return;
            }
            else if (sku.endsWith(subscriptionSuffix))
                helper.consumeAsync(purchase, this);
        }
        // Reached when a purchase fails, when a suffix purchase's consume is still pending, and
        // for any other successful sku, which gets no further handling.
        status = 4;
    }

    @Override
    public final void onConsumeFinished(GameAction purchase, GameEvent result)
    {
        // A successful consume removes the purchase for this sku from the cached inventory through
        // erasePurchase.
        if (result.isSuccess())
            inventory.erasePurchase(purchase.getSku());
        // The callback receives every consume result, successful or not.
        callback.onPurchaseConsumed(purchase, result);
    }

    /**
     * status stays 2 until onInventoryReceived reports. The main and bonus skus are passed
     * explicitly, in a new list built on each call.
     */
    public final void queryInventory()
    {
        status = 2;
        Vector additionalSkuList = new Vector();
        additionalSkuList.add(BillingProductIds.skuMainAccount);
        additionalSkuList.add(BillingProductIds.skuBonusAccount);
        helper.queryInventoryAsync(additionalSkuList, this);
    }

    /**
     * Release errors are ignored. helper is null afterwards, so no other method may be called
     * after release.
     */
    public final void release()
    {
        // The null check turns a repeated release into a no-op.
        if (helper != null)
        {
            try
            {
                helper.release();
            }
            catch (Exception e)
            {
            }
        }
        helper = null;
    }
}
