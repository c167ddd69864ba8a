/*
 * Adapter that shows one title and one emoticon per row from parallel name and title arrays. It
 * resolves the drawable ids once in the constructor and reuses recycled row views through a
 * ViewHolder.
 */
package asp.emoticons.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapt extends BaseAdapter {

	private Context mContext;
	private final String[] mFileName;
	private final String[] mTitles;
	/**
	 * Resource ids aligned with mFileName; an entry is 0 when no drawable has that name.
	 */
	private int[] Ids;
	final Typeface font;
	
	public ListAdapt(Context context, String[] fileName, String[] titles)
	{
		mContext = context;
		mFileName = fileName;
		mTitles = titles;
		Ids = new int[mFileName.length];
		for (int i = 0; i < mFileName.length; i++) {
			
	        Ids[i] = mContext.getResources().getIdentifier(mFileName[i], "drawable", mContext.getPackageName()); // costruisce resID in automatico
        }
		
		// The font is loaded once here instead of on every getView call.
		font = Typeface.createFromAsset(context.getAssets(), "font.ttf");
	}
	
	/**
	 * Caches the two child lookups so a recycled row skips findViewById.
	 */
	static class ViewHolder {
        TextView text;
        ImageView image;

        ViewHolder(View v) {
            text = (TextView) v.findViewById(R.id.tv_tassello_main);
            image = (ImageView) v.findViewById(R.id.iv_tassello_main);
        }
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				   													.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder viewHolder;
		
		if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tassello_main, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		
		viewHolder.text.setTypeface(font);
		viewHolder.text.setText(mTitles[position]);
		// The emoticon is drawn as the view background, not as its image source.
		viewHolder.image.setBackgroundResource(Ids[position]);
        
		return convertView;
	}
	
    public String getTitle(int position) {    	
		return mTitles[position];
    }
    
    public String getfileName(int position) {    	
		return mFileName[position];
    }

	@Override
	public int getCount() {
		// The count comes from the file names, so mTitles must be at least as long.
		return mFileName.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the drawable resource id as the item id.
		return Ids[position];
	}

}
