package com.ralvavel.doorbell.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;

import java.io.File;
import java.util.List;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static String TAG = DoorbellScreenHome.class.getCanonicalName();

    private final String CAMERA_DOORBELL_PREVIEW_SAVEDIR = ROOT_PATH + File.separator + "VisitCalllog";

	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
    private List<View> views;



    @Override
    public void onPageSelected(int position) {

        if (utils.DEBUG) Log.i(TAG,"onPageSelected");

        setCurrentDot(position);
        // Must run before the preview lookups and the refresh block below, because it updates
        // PHONE_SECLECT_DOORBELL, which they all index by.
        getDoorBellIndex(position);
        updateView();
        // Throws if position is outside the views list.
        final View v = views.get(position);
        if (position == 0) {

            ImageView page_one_img = (ImageView) v.findViewById(R.id.page_one_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            // A value of one character or fewer counts as no preview and shows the idle icon.
            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_one_img,doorbell_last_preview);
            }
            else
            {
                page_one_img.setImageResource(R.drawable.idle_icon);
            }

            // Replaces any listener set on an earlier selection of this page.
            page_one_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });
            
        } else if (position == 1) {
        	ImageView page_two_img = (ImageView) v.findViewById(R.id.page_two_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_two_img,doorbell_last_preview);
            }
            else
            {
                page_two_img.setImageResource(R.drawable.idle_icon);
            }

            page_two_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });

        } else if (position == 2) {

			ImageView page_three_img = (ImageView) v.findViewById(R.id.page_three_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_three_img,doorbell_last_preview);
            }
            else
            {
                page_three_img.setImageResource(R.drawable.idle_icon);
            }

            page_three_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });
            
        } else if (position == 3) {

			ImageView page_four_img = (ImageView) v.findViewById(R.id.page_four_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_four_img,doorbell_last_preview);
            }
            else
            {
                page_four_img.setImageResource(R.drawable.idle_icon);
            }

            page_four_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });
        }

        // The flag is set only when doGetDeviceInfo succeeds, so a failed call is retried on the
        // next page selection. The 1 call runs until it succeeds once per slot, then the 3 call
        // runs until it succeeds once.
        if(!NgnConfigurationEntry.NoneedRefreshOnline) {
            if (!NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
                if (doGetDeviceInfo(1)) {
                    NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
                }
            } else {
                if (!NgnConfigurationEntry.NormalRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
                    if (doGetDeviceInfo(3)) {
                        NgnConfigurationEntry.NormalRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    private void showLastPic(ImageView img,String bellid)
    {
        try {

            // Expects <ROOT_PATH>/VisitCalllog/<bellid>.jpeg.
            String path = CAMERA_DOORBELL_PREVIEW_SAVEDIR+File.separator+bellid + ".jpeg";
            File file= new File(path);
            // A missing or undecodable file leaves the view's current image in place; it is not
            // reset to the idle icon.
            if(file.exists())
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeFile(path,options);
                if(bm != null)img.setImageBitmap(bm);
            }
        }catch (Exception e)
        {
            // Errors are only logged, so page selection carries on without a preview.
            e.printStackTrace();
        }
    }

    // Maps a pager page to the configured doorbell slot and stores it as the selected doorbell.
    private int getDoorBellIndex(int page)
    {
    	String mTmpstr;
    	int count = 0;
    	// Pages count only slots with a non-empty ID. With slots 0 and 2 configured, page 1 maps
    	// to slot 2. If fewer than page+1 slots are configured, this returns -1 and leaves the
    	// selected slot and the stored setting unchanged.
    	for(int i=0;i<4;i++)
    	{
            mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],"");
    		if(mTmpstr.length() > 0)
    		{
    			count++;
    			if(count == (page+1))
    			{
    				NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = i;
    				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL,NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
    				mConfigurationService.commit();
    				return i;
    			}
    		}
    	}
    	return -1;
    }

    // Returns the pager page that shows the given doorbell slot.
    private int getDoorBellPage(int selectbell)
    {
        int count = -1;
        String mTmpstr;
        // Counts configured slots from 0 to selectbell, minus one. With slots 0 and 2 configured,
        // selectbell 2 gives page 1. It gives -1 when none are configured, and the previous
        // configured slot's page when selectbell itself is empty.
        for(int i=0;i<=selectbell;i++)
        {
            mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],"");
            if(mTmpstr.length() > 0) {
                count++;
            }
        }
        return count;
    }



}
