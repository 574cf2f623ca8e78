/*
 * Builds an alert-style dialog whose whole content view is assembled in code by AlertBuilder. A
 * subclass implements build() to fill in a builder. onCreateView creates a builder, passes it to
 * build() and returns the view from create(). create() reads colors from the theme, falling back
 * to resource defaults, then stacks the sections top to bottom: title, message, custom view, list,
 * buttons. onCreateDialog styles the window from the same styled attributes, and the button
 * getters find buttons by the IDs the builder gave them.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A {@link androidx.fragment.app.DialogFragment} that resembles an alert
 * dialog.
 */
public abstract class AlertDialogFragment extends DialogFragment {
	/**
	 * Collects content and listeners, then create() turns them into a view tree. The color fields
	 * are assigned inside create() from the theme, so their values only mean something once
	 * create() has started.
	 */
	public static class AlertBuilder {
		/**
		 * Single-state sets for the StateListDrawables built below; stateEnabled acts as the
		 * catch-all entry for an enabled view.
		 */
		private static final int[] statePressed = new int[] { android.R.attr.state_pressed };

		private static final int[] stateFocused = new int[] { android.R.attr.state_focused };

		private static final int[] stateEnabled = new int[] { android.R.attr.state_enabled };

		/**
		 * The context supplies the resources and theme read in create(); the container is only
		 * used as the parent when inflating the title layout, so the layout gets its params
		 * without being attached.
		 */
		private final Context context;
		private final DialogFragment fragment;
		private final ViewGroup container;
		private final LayoutInflater inflater;

		/**
		 * A null title hides both the title text and its divider in buildTitleView.
		 */
		private CharSequence title = null;
		private CharSequence message;
		private CharSequence negativeText;
		private View.OnClickListener negativeListener;
		private CharSequence neutralText;
		private View.OnClickListener neutralListener;
		private CharSequence positiveText;
		private View.OnClickListener positiveListener;
		private View customView;
		/**
		 * The padding fields are applied to the custom content frame only when this is true;
		 * otherwise the frame keeps its layout padding.
		 */
		private boolean customViewPadded;
		private int customViewPaddingLeft;
		private int customViewPaddingRight;
		private int customViewPaddingTop;
		private int customViewPaddingBottom;
		private Drawable icon;

		private ListAdapter listAdapter;
		/**
		 * -1 means no initial selection. The field is read only when listAdapter is non-null, and
		 * setItems sets both together.
		 */
		private int listCheckedItem;
		private AdapterView.OnItemClickListener itemClickListener;

		/**
		 * Colors resolved in create(); the four list colors are resolved only when a list adapter
		 * is present.
		 */
		private int titleColor;
		private int titleDividerColor;
		private int messageColor;
		private ColorStateList buttonTextColor;
		private int buttonDividerColor;
		private int buttonColor;
		private int buttonPressedColor;
		private int buttonFocusedColor;
		private int listDividerColor;
		private int listNormalColor;
		private int listFocusedColor;
		private int listPressedColor;

		/** Creates a {@link app.dialog.AlertDialogFragment.AlertBuilder} that will build a {@link android.view.View} for the
		 * provided fragment.
		 */
		public AlertBuilder(DialogFragment fragment, Context context,
							LayoutInflater inflater, ViewGroup container) {
			this.fragment = fragment;
			this.context = context;
			this.container = container;
			this.inflater = inflater;
		}

		/**
		 * Adds nothing when all three button texts are null. Below ICS the order is positive,
		 * neutral, negative; otherwise it is negative, neutral, positive. needsDivider is threaded
		 * through the calls so a divider goes only between two present buttons. Example on ICS
		 * with only negative and positive: negative returns true, neutral (null) passes true on,
		 * and positive adds a divider and then itself, giving negative | positive.
		 */
		private void addButtons(LinearLayout layout) {
			if (negativeText == null && neutralText == null &&
					positiveText == null) {
				return;
			}

			View view = inflater.inflate(DialogLayouts.buttonPanel, layout, false);
			LinearLayout buttonLayout = (LinearLayout) view.findViewById(DialogIds.buttonLayout);

			View c = view.findViewById(DialogIds.buttonPanelDivider);
			c.setBackgroundDrawable(new ColorDrawable(buttonDividerColor));

			boolean needsDivider;
			// The first call passes false so no divider is placed before the leading button.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Honeycomb layout.
				needsDivider = addPositiveButton(buttonLayout, false);
				needsDivider = addNeutralButton(buttonLayout, needsDivider);
				needsDivider = addNegativeButton(buttonLayout, needsDivider);
			} else {
				// ICS and beyond layout.
				needsDivider = addNegativeButton(buttonLayout, false);
				needsDivider = addNeutralButton(buttonLayout, needsDivider);
				// Its return value is dropped because no button follows it.
				addPositiveButton(buttonLayout, needsDivider);
			}

			layout.addView(view);
		}

		/**
		 * Inflates one separator between two buttons and colors it with buttonDividerColor.
		 */
		private void addButtonDivider(ViewGroup layout) {
			View view = inflater.inflate(DialogLayouts.buttonDivider, layout, false);

			View button_divider = view.findViewById(DialogIds.buttonDivider);
			button_divider.setBackgroundDrawable(new ColorDrawable(buttonDividerColor));

			layout.addView(view);
		}

		/**
		 * Returns needsDivider unchanged when there is no text, so a later button still gets a
		 * divider if an earlier one was added. Returns true once this button exists.
		 */
		private boolean addNegativeButton(ViewGroup layout, boolean needsDivider) {
			if (negativeText == null) {
				return needsDivider;
			}
			if (needsDivider) {
				addButtonDivider(layout);
			}

			Button button = (Button) inflater.inflate(DialogLayouts.button, layout, false);
			// The ID is what getNegativeButton searches for; the neutral and positive buttons
			// follow the same pattern.
			button.setId(DialogIds.negativeButton);
			button.setText(negativeText);

			button.setTextColor(buttonTextColor);
			// A new background is built for each button, so no two buttons share one drawable
			// instance.
			button.setBackgroundDrawable(buildButtonBackground());

			button.setOnClickListener(negativeListener);
			layout.addView(button);
			return true;
		}

		private boolean addNeutralButton(ViewGroup layout, boolean needsDivider) {

			if (neutralText == null) {
				return needsDivider;
			}
			if (needsDivider) {
				addButtonDivider(layout);
			}

			Button button = (Button) inflater.inflate(DialogLayouts.button, layout, false);
			button.setId(DialogIds.neutralButton);
			button.setText(neutralText);

			button.setTextColor(buttonTextColor);
			button.setBackgroundDrawable(buildButtonBackground());

			button.setOnClickListener(neutralListener);
			layout.addView(button);
			return true;
		}

		private boolean addPositiveButton(ViewGroup layout, boolean needsDivider) {
			if (positiveText == null) {
				return needsDivider;
			}
			if (needsDivider) {
				addButtonDivider(layout);
			}

			Button button = (Button) inflater.inflate(DialogLayouts.button, layout, false);
			button.setId(DialogIds.positiveButton);
			button.setText(positiveText);

			button.setTextColor(buttonTextColor);
			button.setBackgroundDrawable(buildButtonBackground());

			button.setOnClickListener(positiveListener);
			layout.addView(button);
			return true;
		}

		/**
		 * StateListDrawable uses the first state set that matches, so pressed wins over focused,
		 * and enabled covers an idle button. A disabled button that is neither pressed nor focused
		 * matches none of the three sets.
		 */
		private StateListDrawable buildButtonBackground() {
			ColorDrawable pressedDrawable = new ColorDrawable(buttonPressedColor);
			ColorDrawable focusedDrawable = new ColorDrawable(buttonFocusedColor);
			ColorDrawable normalDrawable = new ColorDrawable(buttonColor);

			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(statePressed, pressedDrawable);
			stateListDrawable.addState(stateFocused, focusedDrawable);
			stateListDrawable.addState(stateEnabled, normalDrawable);
			return stateListDrawable;
		}

		private ColorDrawable buildDividerDrawable() {
			return new ColorDrawable(listDividerColor);
		}

		/**
		 * The inflated title layout is the root of the whole dialog view, since create() looks up
		 * contentLayout inside it. For that reason it is returned even when the title is null;
		 * only the text and divider are hidden then. The icon is applied only when a title is
		 * present.
		 */
		private View buildTitleView() {
			View view = inflater.inflate(DialogLayouts.title, container, false);
			TextView tv = (TextView) view.findViewById(DialogIds.title);
			View divider = view.findViewById(DialogIds.titleDivider);
			if (title != null) {
				tv.setText(title);
				tv.setTextColor(titleColor);

				if (icon != null) {
					tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
					// The gap between icon and title text comes from DialogDimens.iconPadding,
					// converted to whole pixels.
					tv.setCompoundDrawablePadding(
							context.getResources().getDimensionPixelSize(DialogDimens.iconPadding));
				}
				divider.setBackgroundDrawable(new ColorDrawable(titleDividerColor));
			} else {
				tv.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Same state order as the button background, but using the list colors. It becomes the
		 * list's item selector.
		 */
		private StateListDrawable buildListSelector() {
			ColorDrawable pressedDrawable = new ColorDrawable(listPressedColor);
			ColorDrawable focusedDrawable = new ColorDrawable(listFocusedColor);
			ColorDrawable normalDrawable = new ColorDrawable(listNormalColor);

			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(statePressed, pressedDrawable);
			stateListDrawable.addState(stateFocused, focusedDrawable);
			stateListDrawable.addState(stateEnabled, normalDrawable);
			return stateListDrawable;
		}

		/**
		 * Instantiates the {@link android.view.View} instance for the resolved settings.
		 */
		public View create() {
			Resources resources = context.getResources();
			// The resource colors are read first and used as fallbacks whenever the theme's style
			// leaves an attribute undefined.
			int defaultTitleColor = resources.getColor(DialogColors.title);
			int defaultTitleDividerColor = resources.getColor(DialogColors.titleDivider);
			int defaultMessageColor = resources.getColor(DialogColors.message);
			ColorStateList defaultButtonTextColor = resources.getColorStateList(DialogColors.buttonText);
			int defaultButtonDividerColor = resources.getColor(DialogColors.buttonDivider);
			int defaultButtonColor = resources.getColor(DialogColors.buttonNormal);
			int defaultButtonPressedColor = resources.getColor(DialogColors.buttonPressed);
			int defaultButtonFocusedColor = resources.getColor(DialogColors.buttonFocused);

			// Attempt to retrieve a custom style from the theme layout.
			Resources.Theme theme = context.getTheme();
			// With a null AttributeSet, the values come from the style that the theme attribute
			// dialogStyleAttr points to. The indices used below are positions in
			// DialogStyleables.dialogAttrs: index 0 (window background) is read in onCreateDialog,
			// 1 to 8 are read here and 9 to 12 are read for the list.
			TypedArray typedArray =
					theme.obtainStyledAttributes(null, DialogStyleables.dialogAttrs, DialogThemeAttrs.dialogStyleAttr, 0);

			// Resolve the colors from either the theme, or the defaults.
			titleColor = typedArray.getColor(1, defaultTitleColor);
			titleDividerColor = typedArray.getColor(2, defaultTitleDividerColor);
			messageColor = typedArray.getColor(3, defaultMessageColor);
			// getColorStateList has no default parameter and returns null when the attribute is
			// undefined, so the fallback is applied by hand.
			buttonTextColor = typedArray.getColorStateList(4);
			if (buttonTextColor == null) {
				buttonTextColor = defaultButtonTextColor;
			}
			buttonDividerColor = typedArray.getColor(5, defaultButtonDividerColor);
			buttonColor = typedArray.getColor(6, defaultButtonColor);
			buttonPressedColor = typedArray.getColor(7, defaultButtonPressedColor);
			buttonFocusedColor = typedArray.getColor(8, defaultButtonFocusedColor);

			// List colors are resolved only when a list will be built. The default item colors
			// reuse the button color resources.
			if (listAdapter != null) {
				int defaultListDividerColor = resources.getColor(DialogColors.listDivider);
				int defaultListNormalColor = resources.getColor(DialogColors.buttonNormal);
				int defaultListFocusedColor = resources.getColor(DialogColors.buttonFocused);
				int defaultListPressedColor = resources.getColor(DialogColors.buttonPressed);

				// Index 12 is the divider while 9 to 11 are normal, focused and pressed, following
				// the order of the attribute array.
				listDividerColor = typedArray.getColor(12, defaultListDividerColor);
				listNormalColor = typedArray.getColor(9, defaultListNormalColor);
				listFocusedColor = typedArray.getColor(10, defaultListFocusedColor);
				listPressedColor = typedArray.getColor(11, defaultListPressedColor);
			}

			// The TypedArray must not be read after recycle(), so every theme value is copied into
			// fields before this point.
			typedArray.recycle();

			// Resolve the parent layout, inflting the title bar.
			View view = buildTitleView();
			// Sections are appended to contentLayout in the order message, custom view, list,
			// buttons, which is their top-to-bottom order on screen.
			LinearLayout layout = (LinearLayout) view.findViewById(DialogIds.contentLayout);

			// Inflate and assign the message if necessary.
			if (message != null) {
				View messageView = inflater.inflate(DialogLayouts.message, layout, false);

				TextView messageTv = (TextView) messageView.findViewById(DialogIds.message);
				messageTv.setTextColor(messageColor);
				messageTv.setText(message);
				layout.addView(messageView);
			}

			// Inflate and add the custom view if necessary.
			if (customView != null) {
				// The custom view is wrapped in an inflated frame and fills it. addView throws if
				// customView already has a parent, so calling create() twice with the same view
				// fails.
				FrameLayout l = (FrameLayout) inflater.inflate(DialogLayouts.customView, layout, false);
				FrameLayout content = (FrameLayout) l.findViewById(DialogIds.customContent);
				content.addView(customView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				if (customViewPadded) {
					content.setPadding(customViewPaddingLeft, customViewPaddingTop, customViewPaddingRight, customViewPaddingBottom);
				}
				layout.addView(l);
			}

			// Inflate and assign the adapter if necessary.
			if (listAdapter != null) {
				// Inflate the layout for the content.
				ListView listView = (ListView) inflater.inflate(DialogLayouts.list, layout, false);

				// Assign the adapter.
				listView.setAdapter(listAdapter);

				// Configure the visual appearance of the list.
				listView.setDivider(buildDividerDrawable());
				// The list divider is one pixel high.
				listView.setDividerHeight(1);
				listView.setSelector(buildListSelector());

				// Assign callbacks and data.
				listView.setOnItemClickListener(itemClickListener);

				// Select the initially checked value.
				if (listCheckedItem != -1) {
					// Moves the list to this position; it does not set any checked state.
					listView.setSelection(listCheckedItem);
				}

				// Add the list to the view.
				layout.addView(listView);
			}

			// Inflate and assign the buttons if necessary.
			addButtons(layout);

			// Returns the title root, which contains every section added above.
			return view;
		}

		/**
		 * Sets the items for a list within the dialog with a listener that fires when one is selected.
		 *
		 * @param listAdapter the adapter for the list
		 * @param checkedItem the position to select initially, or -1 for none
		 * @param listener    listener to fire on select
		 */
		public AlertBuilder setItems(ListAdapter listAdapter, int checkedItem,
									 AdapterView.OnItemClickListener listener) {
			// A non-null adapter makes create() build the list.
			this.listAdapter = listAdapter;
			this.itemClickListener = listener;
			this.listCheckedItem = checkedItem;
			return this;
		}

		/**
		 * Sets the title to display for the dialog. Pass null to hide the title section.
		 *
		 * @param title the title text
		 */
		public AlertBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
	}

	/**
	 * Retrieve the negative {@link android.widget.Button} of the dialog, may be null.
	 */
	protected Button getNegativeButton() {
		// getView() is null before onCreateView and after the view is destroyed. findViewById
		// returns null when the button was never added because its text was null.
		if (getView() != null) {
			return (Button) getView().findViewById(DialogIds.negativeButton);
		}

		return null;
	}

	/**
	 * Retrieve the neutral {@link android.widget.Button} of the dialog, may be null.
	 */
	protected Button getNeutralButton() {
		if (getView() != null) {
			return (Button) getView().findViewById(DialogIds.neutralButton);
		}

		return null;
	}

	/**
	 * Retrieve the positive {@link android.widget.Button} of the dialog, may be null.
	 */
	protected Button getPositiveButton() {
		if (getView() != null) {
			return (Button) getView().findViewById(DialogIds.positiveButton);
		}

		return null;
	}

	/**
	 * Builds the Dialog with DialogStyles.dialogTheme and uses the drawable at index 0 of the
	 * dialog style attributes as the window background, so the window matches the colors create()
	 * reads from the same style.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create the dialog with its theme.
		Dialog dialog = new Dialog(getActivity(), DialogStyles.dialogTheme);

		// Retrieve the theme's window background so that we can match it.
		TypedArray typedArray = (getActivity()).getTheme().obtainStyledAttributes(
				null, DialogStyleables.dialogAttrs, DialogThemeAttrs.dialogStyleAttr, 0);
		Drawable background = typedArray.getDrawable(0);
		typedArray.recycle();

		// Configure the window.
		dialog.getWindow().setBackgroundDrawable(background);

		// Configure the dialog.
		Bundle args = getArguments();
		if (args != null) {
			// Applied only when arguments exist; a missing "cancelable_oto" key reads as false.
			dialog.setCanceledOnTouchOutside(args.getBoolean("cancelable_oto"));
		}

		return dialog;
	}

	/**
	 * A new builder is made on each call, so nothing carries over when the view is recreated.
	 * DialogFragment installs the returned view as the dialog's content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return build(new AlertBuilder(this, getActivity(), inflater, container)).create();
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message keeps the dialog's dismissal
		// during view teardown from reaching the fragment's dismiss handling, so the retained
		// fragment is not removed across a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Configure the dialog to display according to the provided {@link AlertBuilder}.
	 */
	protected abstract AlertBuilder build(AlertBuilder builder);
}
