/*
 * Exercises the MyDealsUpsellManager singleton directly: how many photo selections it counts,
 * which removed deals it keeps for checkout, and how the static UpsellMode checks classify entry
 * modes. setUp clears the deals and instance state first, because the singleton outlives each
 * test.
 */
package com.zalrolix.screens.mydeals.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrolix.common.MDCart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Which deals and picked photos a MyDeals checkout counts, and how entry points are told apart.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDealsUpsellManagerTest {

    private MyDealsUpsellManager manager;

    @Before
    public void setUp() {
        manager = MyDealsUpsellManager.getInstance();
        manager.cleanMyDeals();
        manager.cleanInstanceState();
    }

    /**
     * Builds a cart item with only its id set, which is enough to tell selections apart.
     */
    private static MDCart.MDCartItem item(String id) {
        MDCart.MDCartItem item = new MDCart.MDCartItem();
        item.setItemID(id);
        return item;
    }

    @Test
    public void keyedSelectionsOutnumberTheSingleOne() {
        assertEquals(0, manager.getSelectedCartItemCount());

        manager.setSelectedCartItem(item("a"));
        assertEquals(1, manager.getSelectedCartItemCount());

        // Once keyed selections exist, the count is the number of distinct keys and leaves out the
        // unkeyed item. Setting "back" twice replaces its item, so front and back give 2.
        manager.setSelectedCartItem("front", item("b"));
        manager.setSelectedCartItem("back", item("c"));
        manager.setSelectedCartItem("back", item("d"));
        assertEquals(2, manager.getSelectedCartItemCount());

        manager.cleanInstanceState();
        assertEquals(0, manager.getSelectedCartItemCount());
    }

    @Test
    public void removedDealsStayInTheCheckoutOnce() {
        // The product a start before may have left (NORMAL_PRINT keeps a removed deal in the list).
        manager.setProduct(ProductType.GIFTBOX, null);
        MyDealsProductFactory.Product mug = new MyDealsProductFactory.Product();
        MyDealsProductFactory.Product blanket = new MyDealsProductFactory.Product();
        manager.addMyDealsItem(mug);
        manager.addMyDealsItem(blanket);

        // Removing the same deal twice takes it out of the deals list but leaves it in the
        // checkout list only once.
        manager.removeMyDealsItem(mug);
        manager.removeMyDealsItem(mug);

        assertEquals(Arrays.asList(mug), manager.getAllCheckoutPCUs());
        assertFalse(manager.getMyDeals().contains(mug));
        assertTrue(manager.getMyDeals().contains(blanket));

        // cleanMyDeals also empties the checkout list.
        manager.cleanMyDeals();
        assertTrue(manager.getAllCheckoutPCUs().isEmpty());
    }

    @Test
    public void entryPointsAreToldApartByMode() {
        // These asserts pin the mode checks as the code has them. For example, DEALS_FROM_DEEPLINK
        // also counts as from the drawer, and a null mode returns false from isPCU instead of
        // failing.
        assertTrue(UpsellMode.isFromDrawer(UpsellMode.DEALS_FROM_DEEPLINK));
        assertTrue(UpsellMode.isFromDeeplink(UpsellMode.PCU_FROM_DRAWER));
        assertFalse(UpsellMode.isFromDrawer(UpsellMode.NORMAL_DEALS));
        assertTrue(UpsellMode.isPCU(UpsellMode.NORMAL_POST_PCU));
        assertFalse(UpsellMode.isPCU(UpsellMode.POST_PCU_BEFORE_CHECKOUT));
        assertFalse(UpsellMode.isDeals(UpsellMode.POST_PCU_BEFORE_CHECKOUT));
        assertFalse(UpsellMode.isPCU(null));
    }
}
