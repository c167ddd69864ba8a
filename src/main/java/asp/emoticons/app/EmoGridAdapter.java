/*
 * Grid adapter that fills recycled cells with emoticon thumbnails and titles. getView stores the
 * cell's position and drawable id in a ViewHolder, then starts a LoadImage task that decodes a
 * scaled bitmap off the main thread with Utils.getEmoBitmap. Each task stage compares its own
 * position with the holder's current one, so a result for a cell that has since been recycled for
 * another position is dropped instead of shown.
 */
package asp.emoticons.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class EmoGridAdapter extends BaseAdapter {

    private Context mContext;
    private final String[] mTitles;
    private final int[] ids;

    /**
     * Looks up the titles itself from the "_t" array named after q. The other constructor takes
     * titles that were already resolved.
     */
    public EmoGridAdapter(Context c, int[] ids, String q) {
        mContext = c;
        this.ids = ids;
        mTitles = c.getResources().getStringArray(c.getResources().getIdentifier(q.concat("_t"), "array", c.getPackageName()));
    }

    public EmoGridAdapter(Context c, int[] ids, String[] elements) {
        mContext = c;
        this.ids = ids;
        mTitles = elements;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tassello_grid, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Overwriting imagePosition on reuse is what makes older tasks for this holder see a
        // mismatch and discard their bitmap.
        holder.imageId = ids[position];
        holder.imagePosition = position;
        LoadImage mTask = new LoadImage(holder, position);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mTask.execute();
            }
        } catch (RejectedExecutionException r) {
            /** NOOP **/
        }
        return convertView;
    }

    public int getCount() {
        // The cell count comes from the titles, and ids must have at least as many entries.
        return mTitles.length;
    }

    /**
     * No item objects or ids are exposed. EmoGrid's click handler works from the position alone.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    private class LoadImage extends AsyncTask<Void, Void, Bitmap> {

        /**
         * A weak reference, so a pending task does not keep the holder and its views alive.
         */
        private final WeakReference<ViewHolder> v;
        private final int mPosition;

        public LoadImage(ViewHolder mViewHolder, int position) {
            super();
            v = new WeakReference<ViewHolder>(mViewHolder);
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // Both views are hidden while loading, so a recycled cell does not briefly show the
            // old emoticon.
            if (v.get().imagePosition != mPosition) {
                cancel(true);
            }
            v.get().image.setVisibility(View.INVISIBLE);
            v.get().text.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                // The position is checked again before decoding. A cleared holder throws a
                // NullPointerException, which is caught and yields null.
                bitmap = (v.get().imagePosition == mPosition
                        ? Utils.getEmoBitmap(mContext, v.get().imageId, Constants.IMG_SIZE_GRID)
                        : null);
            } catch (NullPointerException e) {
                /** NOOP **/
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                // The result is applied only if the holder still shows this position. An empty
                // title leaves the label hidden.
                if (result != null && v.get().imagePosition == mPosition) {
                    if (mTitles[v.get().imagePosition].length() > 0) {
                        v.get().text.setText(mTitles[v.get().imagePosition]);
                        v.get().text.setVisibility(View.VISIBLE);
                    } else {
                        v.get().text.setVisibility(View.INVISIBLE);
                    }
                    v.get().image.setImageBitmap(result);
                    v.get().image.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException npe) {
                // Reached when the holder has been garbage collected before the result arrived.
                this.cancel(true);
            }
        }
    }

    /**
     * Caches a cell's views and records which position and drawable the cell currently represents.
     */
    static class ViewHolder {
        TextView text;
        ImageView image;
        int imagePosition;
        int imageId;

        ViewHolder(View v) {
            text = (TextView) v.findViewById(R.id.tvTasselloTitolo);
            image = (ImageView) v.findViewById(R.id.ivTassello);
        }
    }
}
