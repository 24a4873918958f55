/*
 * Builds the About screen as a list. onCreateView inflates the layout and fills two parallel
 * arrays of row labels and row values from fixed text and string resources. onActivityCreated,
 * which runs after it, turns each index into a row map. Rows 1 to 9 have their value wrapped in an
 * HTML anchor, either a web link or a mailto link, and the other rows keep plain text. A
 * SimpleAdapter subclass draws row 0 with a separate header layout and every other row as a label
 * plus a tappable HTML value.
 */
package com.lanbetro.gui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.axeso5.messenger.R;
import com.lanbetro.gui.WickrSherlockFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WickrAboutFragment extends WickrSherlockListFragment {
	/**
	 * Each constant is an index into headers and values, so row i of the list gets the link chosen
	 * for case i. Indices 0, 10 and 11 have no constant and take the default branch of the switch.
	 */
	private static final int POSITION_AX_WEBSITE = 1;
	private static final int POSITION_AX_PATENTS = 2;
	private static final int POSITION_AX_PRIVACY_POLICY = 3;
	private static final int POSITION_AX_FAQ = 4;
	private static final int POSITION_WICKR_WEBSITE = 5;
	private static final int POSITION_WICKR_PATENTS = 6;
	private static final int POSITION_WICKR_PRIVACY_POLICY = 7;
	private static final int POSITION_WICKR_FAQ = 8;
	private static final int POSITION_WICKR_EMAIL_SUPPORT = 9;

    /**
     * These hrefs are used for rows 5 to 9, while the visible link text for those rows comes from
     * the values array, so the text shown and the target opened are set in different places.
     */
    private static final String CORPORATE_URL = "https://www.securemsg.example";
    private static final String PATENTS_URL = "https://www.securemsg.example/patents/";
    public static final String PRIVACY_POLICY_URL = "https://www.securemsg.example/privacy-policy/";
    public static final String SUPPORT_URL = "https://www.securemsg.example/support/";
    public static final String SUPPORT_EMAIL = "androidsupport@securemsg.example";

	private WickrSherlockFragmentActivity activity = null;
    private SimpleAdapter adapter = null;
    /**
     * headers and values are parallel: index i of each makes row i. Both hold twelve entries, and
     * index 0 is an empty pair for the header row.
     */
    private String[] headers;
    private String[] values;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        Resources r = getResources();
        
        // Filled here rather than in onActivityCreated because that method reads both arrays, and
        // the fragment lifecycle runs onCreateView first.
        this.headers = new String[] {
            "",
            "Corvana website",
            "Corvana " + r.getString(R.string.FAQ),
            "Corvana Support",
            "Corvana " + r.getString(R.string.Email_support),
            "Securemsg " + r.getString(R.string.Website),
            r.getString(R.string.Wickr_patents),
            "Securemsg " + r.getString(R.string.Privacy_policy),
            "Securemsg " + r.getString(R.string.FAQ),
            "Securemsg " + r.getString(R.string.Email_support),
            "Securemsg " + r.getString(R.string.Contact_us),
            r.getString(R.string.Version),
        };

        this.values = new String[] {
            "",
            "http://www.corvana.example/messenger",
            "http://tkts.corvana.example/index.php?/Knowledgebase/List/Index/141/messenger",
            "http://tkts.corvana.example",
            "support@corvana.example",
            r.getString(R.string.Corporate_URL),
            r.getString(R.string.Patents_URL),
            r.getString(R.string.Privacy_Policy_URL),
            r.getString(R.string.Support_URL),
            r.getString(R.string.Support_Email),
            r.getString(R.string.Support_Wickr_Handle),
            "1.1"
        };

        return rootView;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.activity = (WickrSherlockFragmentActivity)getActivity();
		
		// The list is built only when activityHasError is false; otherwise the fragment shows its
		// inflated layout with no adapter set.
		if (activityHasError == false) {
		    ArrayList<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();

            // The loop runs over headers.length and indexes values with the same i, so values must
            // be at least as long as headers or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < this.headers.length; i++) {
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("Header", this.headers[i]);

                // For example, at i = 5 the row value becomes <a
                // href='CORPORATE_URL'>values[5]</a>, where values[5] was read from
                // R.string.Corporate_URL.
                switch (i)
                {
                case POSITION_AX_WEBSITE:
                    row.put("Value", String.format("<a href='%s'>%s</a>", "http://www.corvana.example/messenger", this.values[i]));
                    break;
                case POSITION_AX_PATENTS:
                    row.put("Value", String.format("<a href='%s'>%s</a>", "http://tkts.corvana.example/index.php?/Knowledgebase/List/Index/141/messenger", this.values[i]));
                    break;
                case POSITION_AX_PRIVACY_POLICY:
                    row.put("Value", String.format("<a href='%s'>%s</a>", "http://tkts.corvana.example", this.values[i]));
                    break;
                case POSITION_AX_FAQ:
                    // A mailto: href makes the link open a mail composer addressed to that address
                    // instead of a web page.
                    row.put("Value", String.format("<a href='mailto:%s'>%s</a>", "support@corvana.example", this.values[i]));
                    break;
                case POSITION_WICKR_WEBSITE:
                    row.put("Value", String.format("<a href='%s'>%s</a>", CORPORATE_URL, this.values[i]));
                    break;
                case POSITION_WICKR_PATENTS:
                    row.put("Value", String.format("<a href='%s'>%s</a>", PATENTS_URL, this.values[i]));
                    break;
                case POSITION_WICKR_PRIVACY_POLICY:
                    row.put("Value", String.format("<a href='%s'>%s</a>", PRIVACY_POLICY_URL, this.values[i]));
                    break;
                case POSITION_WICKR_FAQ:
                    row.put("Value", String.format("<a href='%s'>%s</a>", SUPPORT_URL, this.values[i]));
                    break;
                case POSITION_WICKR_EMAIL_SUPPORT:
                    row.put("Value", String.format("<a href='mailto:%s'>%s</a>", SUPPORT_EMAIL, this.values[i]));
                    break;
                // Indices 0, 10 and 11 keep their plain value; rows 10 and 11 still pass through
                // Html.fromHtml in getView.
                default:
                    row.put("Value", this.values[i]);
                }

                contents.add(row);
            }

            // The from/to arrays map Header to text1 and Value to text2, but the overridden
            // getView sets both TextViews itself and does not call super, so the value is shown as
            // Spanned HTML rather than raw markup.
            this.adapter = new SimpleAdapter(getActivity(),
                contents,
                R.layout.item_privacy_and_support,
                new String[] {"Header", "Value"},
                new int[] { android.R.id.text1, android.R.id.text2 }) {
 		
                private static final int VIEW_TYPE_HEADER = 0;
                private static final int VIEW_TYPE_ITEM = 1;
 
                @Override
                public View getView(int position, View convertView,
                    ViewGroup parent) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View view = convertView;

                    // The first row is a header without content
                    if (position == 0) {
 						// Because getItemViewType gives row 0 its own type, a recycled convertView
 						// here was built from the header layout, so it is reused as is and only a
 						// null one is inflated.
 						if (view == null) {
 							view = inflater.inflate(
                                    R.layout.item_privacy_and_support_header,
                                    parent,
                                    false);
                        }
 					}
                    else {
                        if (view == null) {
                            view = inflater.inflate(R.layout.item_privacy_and_support,
                                parent,
                                false);
                        }
                        
                        // getItem returns the HashMap built for this position in contents, hence
                        // the unchecked cast.
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> row =
                                (HashMap<String, String>)getItem(position);

                        TextView header = (TextView)view.findViewById(android.R.id.text1);
                        TextView value = (TextView)view.findViewById(android.R.id.text2);

                        header.setText(row.get("Header"));
                        // LinkMovementMethod makes the anchors in the Spanned value respond to
                        // taps; without it the links are drawn but do nothing.
                        value.setMovementMethod(LinkMovementMethod.getInstance());
                        value.setText(Html.fromHtml(row.get("Value")));
 					}
 
                    return view;
                }

                @Override
                public int getViewTypeCount() {
                    // Two types, header and item, so the ListView keeps separate recycle pools and
                    // never hands a header view to an item row.
                    return 2;
                }

 				@Override
                public int getItemViewType(int position) {
 					return ((position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
 				}
 			};

            setListAdapter(this.adapter);
 		}
	}
}
