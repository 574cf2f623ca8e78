package th.co.zaltefen.mpay.ui;

import com.brirotec.util.OnKeyDownListener;

/**
 * Web content of a side-menu item, shown by MainActivity in its content frame (argument
 * extra_url). Back first goes through the page history; MainActivity forwards its key presses
 * and activity results to it.
 */
public class MenuWebFragment extends WebViewFragment implements OnKeyDownListener {
}
