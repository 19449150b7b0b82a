/*
 * Feeds a RecyclerView with one card per image URL in the list, plus one trailing "download all"
 * card when the list holds more than one URL. getItemCount and getItemViewType agree on that extra
 * position: it equals list.size(), so onBindViewHolder reads the list only for image cards. An
 * image card loads its URL with Glide, opens a full-screen preview on tap, copies the URL to the
 * clipboard, or passes it to the download listener. The trailing card calls the download-all
 * listener, and either listener may be null.
 */
package com.selderia.videoparser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 图片Adapter
 * - 支持两个按钮：复制、下载
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Kept by reference, so counts and positions follow the list's current size each time
     * RecyclerView asks.
     */
    private List<String> list;


    public interface OnDownloadAllListener {

        void onDownloadAll();
    }

    /**
     * Receives the single URL of the card whose download button was pressed; when null the button
     * does nothing.
     */
    private OnImageDownloadListener downloadListener;

    public interface OnImageDownloadListener {

        void onDownload(String imgUrl);
    }

    private static final int TYPE_IMAGE = 0;

    private static final int TYPE_DOWNLOAD_ALL = 1;

    /**
     * Called only from the trailing card, which does not exist for lists of zero or one URL.
     */
    private OnDownloadAllListener downloadAllListener;

    public ImageAdapter(Context context, List<String> list, OnImageDownloadListener downloadListener, OnDownloadAllListener downloadAllListener) {
        this.context = context;
        this.list = list;
        this.downloadListener = downloadListener;
        this.downloadAllListener = downloadAllListener;
    }


    /**
     * Example with 3 URLs: count is 4, positions 0 to 2 are images and position 3 is the
     * download-all card; with 1 URL, position 0 stays an image.
     */
    @Override
    public int getItemViewType(int position) {
        // 多图时最后一个卡片为“下载全部”
        if (list.size() > 1 && position == list.size()) return TYPE_DOWNLOAD_ALL;
        return TYPE_IMAGE;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The button card is built in code, not inflated, so it has no view id and the holder is
        // given the button directly.
        if (viewType == TYPE_DOWNLOAD_ALL) {
            // 代码动态创建“下载全部”按钮卡片
            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setGravity(android.view.Gravity.CENTER);
            // These padding values are raw pixels, unlike the button height below, which is
            // converted from dp.
            container.setPadding(16, 24, 16, 24);
            Button btn = new Button(context);
            // 44 dp in pixels. For example, density 2.75 gives 121 px.
            btn.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (44 * context.getResources().getDisplayMetrics().density)));
            btn.setText("下载全部图片");
            btn.setTextColor(Color.WHITE);
            btn.setBackgroundResource(R.drawable.btn_small);
            // Clearing the tint lets the btn_small drawable show its own colors instead of the
            // theme's button tint.
            btn.setBackgroundTintList(null);
            btn.setGravity(android.view.Gravity.CENTER);
            container.addView(btn);
            return new DownloadAllHolder(container, btn);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
            return new ImageHolder(view);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only image holders index the list; the extra position list.size() always gets a
        // DownloadAllHolder, so list.get stays in range.
        if (holder instanceof ImageHolder) {
            // img is captured by the three click lambdas below, which are set again on every bind,
            // so a recycled holder acts on its current position's URL.
            String img = list.get(position);
            ImageHolder imgHolder = (ImageHolder) holder;
            Glide.with(context).load(img).into(imgHolder.ivImage);

            // 点击图片预览
            imgHolder.ivImage.setOnClickListener(v -> {
                Intent intent = new Intent(context, FullScreenImageActivity.class);
                intent.putExtra(FullScreenImageActivity.EXTRA_IMAGE_URL, img);
                // The preview screen receives this folder name along with the URL.
                intent.putExtra(FullScreenImageActivity.EXTRA_SUB_FOLDER, "图片保存");
                context.startActivity(intent);
            });


            // 复制按钮
            imgHolder.btnCopy.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip has no label and holds only the URL text.
                ClipData clip = ClipData.newPlainText(null, img);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show();
            });


            // 下载按钮
            imgHolder.btnDownload.setOnClickListener(v -> {
                if (downloadListener != null) downloadListener.onDownload(img);
            });
        } else if (holder instanceof DownloadAllHolder) {
            ((DownloadAllHolder) holder).btnDownloadAll.setOnClickListener(v -> {
                if (downloadAllListener != null) downloadAllListener.onDownloadAll();
            });
        }
    }


    /**
     * Example: 0 URLs give 0 items, 1 gives 1, 5 give 6.
     */
    @Override
    public int getItemCount() {
        // 多图时多加一个卡片用于“下载全部”
        return list.size() > 1 ? list.size() + 1 : list.size();
    }


    static class ImageHolder extends RecyclerView.ViewHolder {

        ImageView ivImage;
        Button btnCopy, btnDownload;


        /**
         * Looks up the three views from item_image once per created view, not on every bind.
         */
        public ImageHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            btnCopy = itemView.findViewById(R.id.btn_copy);
            btnDownload = itemView.findViewById(R.id.btn_download);
        }
    }


    static class DownloadAllHolder extends RecyclerView.ViewHolder {

        Button btnDownloadAll;


        /**
         * The button is passed separately because it was created in code and cannot be found by
         * id.
         */
        public DownloadAllHolder(View itemView, Button btn) {
            super(itemView);
            btnDownloadAll = btn;
        }
    }

}
