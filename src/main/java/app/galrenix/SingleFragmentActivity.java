package app.galrenix;

import android.os.Bundle;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quaderen.sedelnikoff.mblite.R;

public abstract class SingleFragmentActivity extends e.j_2 {

    //Базовый класс работы с единственным фрагментом

    public abstract Fragment createFragment();

    public Fragment currentFragment() {
        FragmentManager fm = u();
        return  fm.findFragmentById(R.id.fragmentContainer);
    }
    public  ViewPager clearFragmentAndGetPager(){
        FragmentManager fm = u();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            BackStackRecord replaceTransaction = new BackStackRecord(fm);
            replaceTransaction.d(fragment);
            replaceTransaction.g();
        }
        // Null when the layout has no Pager view.
        return findViewById(R.id.Pager);
    }

    public void showFragment(Fragment fragment) {
        FragmentManager fm = u();
        Fragment centralPager = fm.findFragmentById(R.id.Pager);

        BackStackRecord addTransaction = new BackStackRecord(fm);
        // Any fragment sitting under the Pager id is dropped in the same transaction as the add.
        if (centralPager != null) addTransaction.d(centralPager);
        //2 - замена фрагмента в контейнере
        addTransaction.c(R.id.fragmentContainer, fragment, null, 2);
        addTransaction.h(true);
    }

    //Фрагмент, сам обрабатывающий кнопку Назад
    public interface BackPressListener {
        void onBack();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = u();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        BackPressListener backPressListener = null;
        // A fragment implementing BackPressListener takes over Back completely; super is then
        // never called.
        if (fragment instanceof BackPressListener) {
            backPressListener = (BackPressListener) fragment;
        }
        if (backPressListener != null)
            backPressListener.onBack();
        else
            super.onBackPressed();
    }

    /**
     * Override to change the layout. Any layout used must contain fragmentContainer.
     */
    public int getLayoutResId(){
        return R.layout.app_bar_mblite;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        FragmentManager fm = u();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After recreation the container already holds a restored fragment, so nothing is added
        // twice.
        if (fragment == null) {
            if (createFragment() != null) {
                // createFragment runs twice and the first instance is discarded, so it must have
                // no side effects and never return null on the second call.
                fragment = createFragment();
                BackStackRecord addTransaction = new BackStackRecord(fm);
                addTransaction.c(R.id.fragmentContainer, fragment, null, 1);
                addTransaction.g();
            }
        }
    }
}
