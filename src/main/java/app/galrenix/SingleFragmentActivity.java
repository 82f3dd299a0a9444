/*
 * Base activity that hosts one fragment in R.id.fragmentContainer inside the layout from
 * getLayoutResId. On first creation it adds the fragment from the subclass's createFragment; after
 * recreation the fragment manager restores the existing one and nothing new is added. showFragment
 * swaps the hosted fragment and removes any fragment found under R.id.Pager.
 * clearFragmentAndGetPager removes the hosted fragment and returns the ViewPager for the caller to
 * fill. Back presses go to the hosted fragment when it implements BackPressListener.
 */
package app.galrenix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.quaderen.sedelnikoff.mblite.R;

public abstract class SingleFragmentActivity extends AppCompatActivity {

    //Базовый класс работы с единственным фрагментом

    public abstract Fragment createFragment();

    public Fragment currentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return  fm.findFragmentById(R.id.fragmentContainer);
    }
    public  ViewPager clearFragmentAndGetPager(){
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            FragmentTransaction replaceTransaction = fm.beginTransaction();
            replaceTransaction.remove(fragment);
            // commit only schedules the removal, so the fragment is still present when this method
            // returns.
            replaceTransaction.commit();
        }
        return findViewById(R.id.Pager);
    }

    public void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment centralPager = fm.findFragmentById(R.id.Pager);

        FragmentTransaction addTransaction = fm.beginTransaction();
        if (centralPager != null) addTransaction.remove(centralPager);
        //2 - замена фрагмента в контейнере
        addTransaction.replace(R.id.fragmentContainer, fragment);
        // commitAllowingStateLoss lets the swap run even after the state is saved, though such a
        // change may not survive a restore.
        addTransaction.commitAllowingStateLoss();
    }

    //Фрагмент, сам обрабатывающий кнопку Назад
    public interface BackPressListener {
        void onBack();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        BackPressListener backPressListener = null;
        if (fragment instanceof BackPressListener) {
            backPressListener = (BackPressListener) fragment;
        }
        // When the fragment handles back itself, super.onBackPressed is not called, so the
        // fragment alone decides whether to leave.
        if (backPressListener != null)
            backPressListener.onBack();
        else
            super.onBackPressed();
    }

    /**
     * Subclasses can return another layout, but it must contain fragmentContainer.
     */
    public int getLayoutResId(){
        return R.layout.app_bar_mblite;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // Null only on first creation; after recreation the restored fragment is found here.
        if (fragment == null) {
            // createFragment is called twice, once for this test and once for the instance
            // actually added; returning null adds nothing.
            if (createFragment() != null) {
                fragment = createFragment();
                FragmentTransaction addTransaction = fm.beginTransaction();
                addTransaction.add(R.id.fragmentContainer, fragment);
                addTransaction.commit();
            }
        }
    }
}
