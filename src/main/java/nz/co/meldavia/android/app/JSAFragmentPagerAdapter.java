package nz.co.meldavia.android.app;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>
 * {@link JSAFragmentPagerAdapter} is a {@link PagerAdapter} whose pages are fragments, each added to
 * the fragment manager under the tag {@link #getItemTag(int)} gives its position. A page whose
 * fragment the manager already holds under that tag (after the activity was recreated, for example)
 * reuses it, so the owner can look its fragments up by the same tags.
 * <p>
 * Pages that leave the pager are detached, not removed, so their fragments keep their state.
 */
public abstract class JSAFragmentPagerAdapter extends PagerAdapter {

   private final FragmentManager mFragmentManager;
   private FragmentTransaction mCurrentTransaction;
   private Fragment mCurrentPrimaryItem;

   // JSAFragmentPagerAdapter - Create an adapter adding its pages to the given fragment manager...
   public JSAFragmentPagerAdapter(FragmentManager fragmentManager) {
      mFragmentManager = fragmentManager;
   }

   // getItem - The fragment of the page at the given position...
   public abstract Fragment getItem(int position);

   // getItemTag - The fragment manager tag of the page at the given position...
   protected abstract String getItemTag(int position);

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      if(mCurrentTransaction == null) {
         mCurrentTransaction = mFragmentManager.beginTransaction();
      }

      String tag = getItemTag(position);
      Fragment fragment = mFragmentManager.findFragmentByTag(tag);

      if(fragment != null) {
         mCurrentTransaction.attach(fragment);
      }
      else {
         fragment = getItem(position);
         mCurrentTransaction.add(container.getId(), fragment, tag);
      }

      // Only the primary page shows its menu.
      if(fragment != mCurrentPrimaryItem) {
         fragment.setMenuVisibility(false);
         fragment.setUserVisibleHint(false);
      }

      return fragment;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      if(mCurrentTransaction == null) {
         mCurrentTransaction = mFragmentManager.beginTransaction();
      }

      mCurrentTransaction.detach((Fragment) object);
   }

   @Override
   public void setPrimaryItem(ViewGroup container, int position, Object object) {
      Fragment fragment = (Fragment) object;

      if(fragment != mCurrentPrimaryItem) {
         if(mCurrentPrimaryItem != null) {
            mCurrentPrimaryItem.setMenuVisibility(false);
            mCurrentPrimaryItem.setUserVisibleHint(false);
         }

         if(fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
         }

         mCurrentPrimaryItem = fragment;
      }
   }

   @Override
   public void finishUpdate(ViewGroup container) {
      if(mCurrentTransaction != null) {
         mCurrentTransaction.commitNowAllowingStateLoss();
         mCurrentTransaction = null;
      }
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      return ((Fragment) object).getView() == view;
   }

   @Override
   public Parcelable saveState() {
      // The fragment manager keeps the pages' state.
      return null;
   }
}
