/*
 * Supplies the two pages of a ViewPager2 and hands both page fragments the BinsAdapter given to
 * the constructor, so the two tabs share one adapter instance.
 */
package com.dranotia.mistexperience.organisation.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dranotia.mistexperience.organisation.fragments.associateinventory.BinsAdapter;
import com.dranotia.mistexperience.organisation.fragments.associateinventory.ProductsFragment;
import com.dranotia.mistexperience.organisation.fragments.associateinventory.StorageBinsFragment;

public class AssociateInventoryViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Page count reported to ViewPager2, which then asks createFragment only for positions 0 and
     * 1.
     */
    private static final int TAB_ITEM_SIZE = 2;

    BinsAdapter binsAdapter;


    public AssociateInventoryViewPagerAdapter(@NonNull FragmentActivity fragmentActivity, BinsAdapter binsAdapter) {
        super(fragmentActivity);
        this.binsAdapter = binsAdapter;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        // Only position 1 builds the products page; position 0, and any other index, builds the
        // storage bins page.
        if (position == 1) {

            ProductsFragment productsFragment = ProductsFragment.newInstance();
            productsFragment.setBinsAdapter(binsAdapter);
            return productsFragment;
        } else {
            StorageBinsFragment storageBinsFragment = StorageBinsFragment.newInstance();
            storageBinsFragment.setBinsAdapter(binsAdapter);
            return storageBinsFragment;
        }
    }

    @Override
    public int getItemCount() {
        return TAB_ITEM_SIZE;
    }
}
