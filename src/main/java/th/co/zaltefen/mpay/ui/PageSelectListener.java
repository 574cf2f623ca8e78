/*
 * Callback interface that receives the position of a selected page.
 */
package th.co.zaltefen.mpay.ui;

public interface PageSelectListener {
	void selectPage(int pos);
}
