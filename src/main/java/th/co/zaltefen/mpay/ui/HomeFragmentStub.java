/*
 * HomeFragment variant whose click handler ignores every view click.
 */
package th.co.zaltefen.mpay.ui;

import android.view.View;

public class HomeFragmentStub extends HomeFragment {

    @Override
    public void onClick(View view) {
        // INTENTIONALLY DO NOTHING
    }
}
