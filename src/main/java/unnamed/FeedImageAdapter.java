/*
 * Shows a list of drawable names as images in a RecyclerView, one row per name. The framework
 * calls onCreateViewHolder, which inflates item_recyclerfn into an ImageViewHolder, and then
 * onBindViewHolder, which takes the name at the row's position and resolves it to a drawable id in
 * the app package at runtime. The constructor stores the list and context by reference.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evredor.R;

import java.util.List;

public class FeedImageAdapter extends RecyclerView.Adapter {

    private List<String> feedItems;
    private Context context;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ImageViewHolder instances.
        bindImageViewHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageViewHolder(parent, viewType);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView backImage;


        public ImageViewHolder(View itemView) {
            super(itemView);

            backImage = itemView.findViewById(R.id.back_image);
        }
    }




    public FeedImageAdapter(Context context, List<String> feedItemList) {
        this.feedItems = feedItemList;
        this.context = context;

    }

    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_recyclerfn, parent, false);

        return new ImageViewHolder(itemView);
    }


    public void bindImageViewHolder(ImageViewHolder feedImageViewHolder, int position) {


        final String drawableName = feedItems.get(position);


        ImageView image = feedImageViewHolder.itemView.findViewById(R.id.back_image);

        // The name must match a drawable resource in this package, because getIdentifier returns 0
        // when no resource has that name.
        image.setImageResource(this.context.getResources().getIdentifier(drawableName, "drawable", this.context.getPackageName()));

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are laid out.
        return (null != feedItems ? feedItems.size() : 0);
    }
}
