/*
 * Shows a swipeable, black-backed gallery of the images listed in extra imgPaths, opening at extra
 * currentPosition, or 0 when that is absent. The pager's adapter builds one full-size ImageView
 * per page and lets Glide load the path into it. It removes the view again when the pager drops
 * the page. Tapping any image closes the activity.
 */
package cn.fenrizo.tonganfangdong.component;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PhotoViewActivity extends AppCompatActivity {

    private ArrayList<String> imgPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        imgPaths = getIntent().getStringArrayListExtra("imgPaths");
        ViewPager viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new PhotoAdapter());
        // The index is used as given; ViewPager clamps it to the range of available pages.
        viewPager.setCurrentItem(getIntent().getIntExtra("currentPosition", 0));
        setContentView(viewPager);
    }

    private class PhotoAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imgPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so a view matches only
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PhotoViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Glide loads asynchronously and ties the load to this activity's lifecycle; the view
            // stays empty until the image arrives.
            Glide.with(PhotoViewActivity.this).load(imgPaths.get(position)).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
