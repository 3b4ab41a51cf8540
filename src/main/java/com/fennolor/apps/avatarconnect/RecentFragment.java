/*
 * Shows a grid of recent music, source and sound-profile cards for the connected speaker, and
 * turns taps on those cards into remote commands. RecyclerViewAdapter binds the entries of
 * recentItems, which refreshLayout loads from SbxCardsManager.Recent, and picks a view holder from
 * each entry's type. The holders' click handlers call activateItem, handleItemClick,
 * resumePlayback or the remote manager directly. Most device commands are queued as messages on
 * uiHandler, whose cases poll device flags and re-post themselves with capped retries before they
 * play, skip, shuffle or release the hardware buttons. A broadcast receiver is registered on
 * activity creation and on resume and removed in onPause; it feeds refresh, error and success
 * events back into that same fragment state.
 */
package com.fennolor.apps.avatarconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.apps.avatarconnect.widget.StateFulRecyclerView;
import com.fennolor.lib.protocolmgr.definitions.HardwareButton;
import com.fennolor.lib.protocolmgr.definitions.MalcolmProfileInformation;
import com.fennolor.logic.sbxapplogic.DeviceUtils;
import com.fennolor.logic.sbxapplogic.MusicFolder.MusicFolderHelper;
import com.fennolor.logic.sbxapplogic.MusicHistory.MusicHistoryManager;
import com.fennolor.logic.sbxapplogic.MusicLibrary.DeviceSourceDefinition;
import com.fennolor.logic.sbxapplogic.SbxConnectionManager;
import com.fennolor.logic.sbxapplogic.SbxDevice;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.vendor.sbx.SbxRemoteManager;

import java.util.ArrayList;

public class RecentFragment  extends Fragment {

	
	/**
	 * Holder for entries of type 1 (music cards) and type 3 (source cards); onCreateViewHolder
	 * inflates the same card layout for both. The click handler looks the entry up with
	 * getPosition() when the tap happens, so it acts on whatever entry is at that adapter position
	 * at that moment.
	 */
	public class recentViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
	    public TextView musicName;
	    public TextView musicArtist;
	    public TextView musicAlphabet;
	    public ImageView albumArt;
	    public ImageView sourceIcon;
	    public ImageView shuffleIcon;
	    public View cardView;

	    public recentViewHolderItem(View view) {
	        super(view);
	        view.setOnClickListener(this);
	        musicName = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.music_name);
	        musicArtist = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.music_artist);
	        musicAlphabet = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.music_alphabet);
	        albumArt = (ImageView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.music_album_art);
	        sourceIcon = (ImageView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.music_source_icon);
	        shuffleIcon = (ImageView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.music_shuffle_icon);
	        cardView = view.findViewById(com.fennolor.apps.avatarconnect.R.id.card_view_recent);
	    }

	    public void onClick(View paramView) {
	        // Synchronizes on the same monitor that the adapter uses while reading recentItems, so
	        // a click and a bind never read the list at the same time.
	        synchronized (SbxCardsManager.Recent.items) {
	        	try {
                	
	        		// A null deviceManager makes the tap do nothing. The not-connected dialog
	        		// appears only when a manager exists and reports that it is disconnected.
	        		if (deviceManager != null) {
		        		if (deviceManager.isConnected()) {
			            	// While the device reports mode 13 or 21, no command is sent. Instead
			            	// notifyAction is called with the same REFRESH_ERROR action string
			            	// that this fragment's receiver handles, and the receiver routes it to
			            	// showError.
			            	if (device.deviceMode == 13 ||
			        				device.deviceMode == 21) {
			        			deviceManager.notifyAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR",
										SbxRemoteManager.ERROR_DEVICE_BUSY,
										1);	
			            	} else {
			            		
			            		// The entry's type chooses the action: type 1 plays music and type
			            		// 3 switches the source. Any other type that reaches this holder
			            		// is ignored.
			            		switch (recentItems.get(getPosition()).getType()) {
									case 1:
									{
										// The shuffle-all card is recognized by its title matching
										// the localized recent_shuffle_all string, not by its type
										// or position. Its image resource id goes into itemValue,
										// which resumePlayback then copies into the device's
										// shuffle-item fields.
										if (recentItems.get(getPosition()).getTitle().equalsIgnoreCase(getResources().getString(R.string.recent_shuffle_all))) {
				                            itemValue = recentItems.get(getPosition()).getImageResId();
				                            // suppressActions is true from
				                            // MSG_IGNORE_HARDWARE_BUTTONS until
				                            // MSG_RELEASE_HARDWARE_BUTTONS, so taps made while a
				                            // switch or playback sequence is running are dropped.
				                            if (!suppressActions) {
					                            resumePlayback();
				                            }
										} else {
					                        if (!suppressActions) {
					                        	activateItem(getPosition());
					                        }
					                        // musicPending is set on every tap of a non-shuffle
					                        // music card, whether or not activateItem ran.
					                        musicPending = true;
										}
									}
									break;
									case 3: {
										if (!suppressActions) {
											handleItemClick(getPosition());
										}
									}
								}
			            		
			            	
			            	}
		        		} else {
		        			MainActivity.showDeviceNotConnected(getActivity());
		        		}
	        		} 				    
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
	    }
	}

	/**
	 * Holder for type 0, the music section header; both texts come from string resources in
	 * onBindViewHolder.
	 */
	public class recentViewHolderHeaderMusic extends RecyclerView.ViewHolder {
	    TextView header;
	    TextView subtitle;

	    public recentViewHolderHeaderMusic(View view) {
	        super(view);
	        header =  (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvMusicHeader);
	        subtitle = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvMusicsub);
	    }
	}

	/**
	 * Holder for type 2, the sources section header. Its moreSource link is shown only for avatar
	 * models.
	 */
	public class recentViewHolderHeaderSources extends RecyclerView.ViewHolder {
	    TextView header;
	    TextView subtitle;
	    TextView moreSource;

	    public recentViewHolderHeaderSources(View view) {
	        super(view);
	        header = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvSources);
	        subtitle = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvSourcesSub);
	        moreSource = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvMoreSource);
	    }
	}

	/**
	 * Holder for type 4. It shows a placeholder message chosen by the entry's title (OFFLINE or
	 * NOSOURCE) in onBindViewHolder.
	 */
	public class recentViewHolderHeaderMusicDummy extends RecyclerView.ViewHolder {
	    TextView emptyText;

	    public recentViewHolderHeaderMusicDummy(View view) {
	        super(view);
	        emptyText = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.musicSource_Empty);
	    }
	}

	/**
	 * Holder for type 5, the sound-experience header. Its more link opens SbxProfileFragment when
	 * the device is connected.
	 */
	public class recentViewHolderSbxProfileHeader extends RecyclerView.ViewHolder {
	    TextView header;
	    TextView subtitle;
	    TextView more;

	    public recentViewHolderSbxProfileHeader(View view) {
	        super(view);
	        header = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvSbx);
	        subtitle = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvSbxSub);
	        more = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.tvSbxMore);
	    }
	}

	/**
	 * Holder for type 7 profile cards. A tap applies the profile whose key is stored in the
	 * entry's urlPath.
	 */
	public class recentViewHolderSbxProfileItem extends RecyclerView.ViewHolder implements View.OnClickListener {
	    public TextView profileName;
	    public ImageView profileImage;
	    public View cardView;

	    public recentViewHolderSbxProfileItem(View view) {
	        super(view);
	        view.setOnClickListener(this);
	        profileName = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.sbx_profile_name);

	        profileImage = (ImageView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.sbx_profile_image);
	        cardView = view.findViewById(com.fennolor.apps.avatarconnect.R.id.card_view_recent);
	    }

	    public void onClick(View paramView) {
	        synchronized (SbxCardsManager.Recent.items) {
				try {

                    // The guard tests device rather than deviceManager. Both are assigned together
                    // in onActivityCreated and onResume, and device comes from
                    // deviceManager.getDevice(), so a non-null device implies a manager was
                    // present.
                    if (device != null) {
						if (deviceManager.isConnected()) {
							Log.debug(TAG, "[recentViewHolderSbxProfileItem] getTitle : "
									+ recentItems.get(getPosition()).getTitle() + " "
									+ recentItems.get(getPosition()).getUrlPath());
							// The entry's urlPath holds the profile key. That key is saved as the
							// selected value and activated as a DEVICE-type profile. The toast
							// then names the profile by the title that getTitleForKey returns,
							// followed by the recent_applied text.
							String tempSelected = recentItems.get(getPosition()).getUrlPath();
							SbxCardsManager.SbxProfileMainCards.saveSelectedValue(getActivity(), tempSelected);
							SbxCardsManager.SbxProfileMainCards.setActiveMalcolmProfile(getActivity(), tempSelected, MalcolmProfileInformation.PROFILE_TYPE.DEVICE.getValue());
							showToast(SbxCardsManager.SbxProfileMainCards.getTitleForKey(getActivity(), tempSelected, SbxCardsManager.SbxProfileMainCards.titles.get(0))
									+ " " + getResources().getString(R.string.recent_applied));
						} else {
		        			MainActivity.showDeviceNotConnected(getActivity());
		        		}
                    }
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	}

	/**
	 * Holder for type 6 toggle cards. A tap requests the opposite of the device flag that the
	 * adapter uses for the card's selected state. The card's look changes only when the adapter
	 * rebinds, for example after a REFRESH_HW_BUTTON broadcast.
	 */
	public class recentViewHolderSbxProfileToggle extends RecyclerView.ViewHolder implements View.OnClickListener {
	    public TextView toggleName;
	    public ImageView toggleIcon;
	    public CardView cardView;

	    public recentViewHolderSbxProfileToggle(View view) {
	        super(view);
	        view.setOnClickListener(this);
	        toggleName = (TextView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.sbx_toggle_name);
	        toggleIcon = (ImageView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.sbx_toggle_icon);
	        cardView = (CardView) view.findViewById(com.fennolor.apps.avatarconnect.R.id.card_view_recent_toggle);

	        // Any exception thrown while setting the corner radius is printed and ignored, so the
	        // holder is still created and the click listener set above stays in place.
	        try {
				cardView.setRadius(0.1f);
			} catch (Exception E) {
				E.printStackTrace();
			}
	    }

	    public void onClick(View paramView) {
	        synchronized (SbxCardsManager.Recent.items) {
				try {
					Log.debug(TAG, "[recentViewHolderItemSbxProfileToggle]");
					String tempUrlPath = "";

					if (device != null) {
						if (deviceManager.isConnected()) {
							// toString() on the urlPath throws if it is null; the outer catch then
							// turns the tap into a no-op.
							tempUrlPath = recentItems.get(getPosition()).getUrlPath().toString();
							Log.debug(TAG, "[recentViewHolderSbxProfileToggle] getTitle : "
									+ recentItems.get(getPosition()).getTitle() + " getUrlPath : " + recentItems.get(getPosition()).getUrlPath());
							// The key match ignores case. The value sent is the negation of the
							// last known device flag, so two quick taps before the device reports
							// back both send the same value.
							if(tempUrlPath.equalsIgnoreCase("XFI")) {
								deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.XFI.getValue(), !device.xfiEnabled);
							} else if (tempUrlPath.equalsIgnoreCase("SuperWide15.2")) {
								deviceManager.getRemoteManager().setHardwareButtonState(HardwareButton.BUTTONS.SUPERWIDE.getValue(), !device.superWideOn);
							} else if (tempUrlPath.equalsIgnoreCase("Dolby")) {

							}
						} else {
		        			MainActivity.showDeviceNotConnected(getActivity());
		        		}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	}

	/**
	 * Adapter over recentItems. Every callback reads the list while holding the
	 * SbxCardsManager.Recent.items monitor and catches any exception, so a null list or a stale
	 * position degrades to defaults instead of crashing the grid.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	    private Context context;

	    public RecyclerViewAdapter(Context context) {
	        // The context is stored, but bind code uses the fragment's own resources and context
	        // fields.
	        this.context = context;
	    }

	    @Override
	    public int getItemCount() {
	        // When recentItems is still null, the size call throws inside the try and the count
	        // stays 0. The grid stays empty until loadRecentItems succeeds and the adapter is
	        // rebuilt or notified.
	        synchronized (SbxCardsManager.Recent.items) {
				int count = 0;
		    	try {
		    		count = recentItems.size();

				} catch (Exception e) {
					e.printStackTrace();
				}
		    	return count;
			}
	    }

	    @Override
	    public long getItemId(int paramInt) {
	        return super.getItemId(paramInt);
	    }

	    @Override
	    public int getItemViewType(int paramInt) {
	        synchronized (SbxCardsManager.Recent.items) {
				int type = 0;
		    	try {
		    		// The entry's type doubles as the RecyclerView view type, and
		    		// onCreateViewHolder maps it to a layout. On any failure 0 is returned, which
		    		// produces a music-header holder.
		    		type = recentItems.get(paramInt).getType();

				} catch (Exception e) {
					e.printStackTrace();
				}
		    	return type;
			}
	    }

	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	        synchronized (SbxCardsManager.Recent.items) {
				try {
					// Dispatch is by holder class, not by view type. Types 1 and 3 share
					// recentViewHolderItem, so both go through the same music-card branch.
					if (viewHolder instanceof recentViewHolderHeaderMusic) {
				        ((recentViewHolderHeaderMusic) viewHolder).header.setText(getResources().getText(R.string.recent_music_header));
				        ((recentViewHolderHeaderMusic) viewHolder).subtitle.setText(getResources().getText(R.string.recent_music_subtitle));

				    } else {
					    	if (viewHolder instanceof recentViewHolderItem) {
					    	
					        ((recentViewHolderItem) viewHolder).musicName.setText(recentItems.get(position).getTitle());

					        // urlPath values containing card_ mark source cards, which hide the
					        // artist line. INVISIBLE keeps the line's layout space, unlike GONE.
					        if (recentItems.get(position).getUrlPath().contains("card_")) {
					        	((recentViewHolderItem) viewHolder).musicArtist.setVisibility(View.INVISIBLE);

					        } else {
								// A subtitle is shown only if it is non-empty and does not contain
								// the text null. For example, a subtitle of "null" or "Artist
								// null" falls back to the unknown_artist string.
								if ((!recentItems.get(position).getSubtitle().toString().equalsIgnoreCase(""))
										&& (!recentItems.get(position).getSubtitle().isEmpty())
										&& (!recentItems.get(position).getSubtitle().toString().contains("null"))) {
									((recentViewHolderItem) viewHolder).musicArtist.setText(recentItems.get(position).getSubtitle());
								} else {
									((recentViewHolderItem) viewHolder).musicArtist.setText(getString(R.string.unknown_artist));
								}
					            ((recentViewHolderItem) viewHolder).musicArtist.setVisibility(View.VISIBLE);

					        }

				            ((recentViewHolderItem) viewHolder).albumArt.setImageResource(recentItems.get(position).getImageResId());
				            ((recentViewHolderItem) viewHolder).musicAlphabet.setText(recentItems.get(position).getAlphabet());

					        // Item state 1 shows the card fully opaque, 2 hides it (INVISIBLE, so
					        // its grid slot stays), and 3 shows it at 20% opacity. Any other value
					        // leaves the visibility and alpha of a recycled view as they were.
					        switch (recentItems.get(position).getState()) {
					            case 1:
					            	((recentViewHolderItem) viewHolder).cardView.setVisibility(View.VISIBLE);
					            	((recentViewHolderItem) viewHolder).cardView.setAlpha(1.0f);
					                break;
					            case 2:
					            	((recentViewHolderItem) viewHolder).cardView.setVisibility(View.INVISIBLE);
					            	break;
					            case 3:
					            	((recentViewHolderItem) viewHolder).cardView.setVisibility(View.VISIBLE);
					            	((recentViewHolderItem) viewHolder).cardView.setAlpha(0.2f);
					            	break;
					            default:break;
					        }

					        // A source icon resource id of 0 means no icon, so the icon view is
					        // hidden rather than given an invalid resource.
					        if (recentItems.get(position).getSourceIconResId() == 0) {
					        	((recentViewHolderItem) viewHolder).sourceIcon.setVisibility(View.INVISIBLE);
					        } else {
					        	((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(recentItems.get(position).getSourceIconResId());
					            ((recentViewHolderItem) viewHolder).sourceIcon.setVisibility(View.VISIBLE);
					        }
					        // The shuffle treatment here depends on adapter position 1, while the
					        // click handler recognizes the shuffle card by its title. This card's
					        // artist line and source icon are then overwritten to show the current
					        // source or the last-used one.
					        if (position == 1) {
					            ((recentViewHolderItem) viewHolder).shuffleIcon.setVisibility(View.VISIBLE);
					            // Reads the last playback screen tag from preferences on every
					            // bind of this card, so the label follows changes made on other
					            // screens.
					            lastFragmentTag = PreferencesUtils.getLastMode(RecentFragment.this.context);

					            if (device != null) {
						            // Mode 1 maps deviceModeIndex 0 to 3 onto the four sd_card
						            // labels with thumbnail 0. Mode 2 maps index 0 to 1 onto USB_1
						            // or USB_2 with thumbnail 1. An index outside those ranges
						            // keeps the artist text set earlier and changes only the icon.
						            if (device.deviceMode == 1) {
					                    if (device.deviceModeIndex == 0) {
									    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_1));
								    	} else if (device.deviceModeIndex == 1) {
									    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_2));
								    	} else if (device.deviceModeIndex == 2) {
									    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_3));
								    	} else if (device.deviceModeIndex == 3) {
									    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_4));
								    	}
					                    ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
						            } else if (device.deviceMode == 2) {
					                    if (device.deviceModeIndex == 0) {
									    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.USB_1));
								    	} else if (device.deviceModeIndex == 1) {
									    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.USB_2));
								    	}
					                    ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
						            } else {
						            	// For any other mode the label shows the last playback
						            	// screen saved in preferences rather than the current
						            	// mode, so source availability is refreshed first.
						            	refreshSourceAvailability();
							            if (DeviceUtils.isLegacyModel(device.deviceType)) {
							            	// Legacy models pick the saved screen's source if it
							            	// is available and the other source otherwise. For
							            	// example, with the SD tag and sourceAvailability[0]
							            	// false, the card reads usb_playback with thumbnail 1.
							            	// A tag that is neither playback screen leaves the
							            	// text unchanged.
							            	if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
										    	if (sourceAvailability[0] ==  true) {
											    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_music));
										            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
										    	} else {
											    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.usb_playback));
										            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
										    	}
										    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
										    	if (sourceAvailability[1] ==  true) {
											    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.usb_playback));
										            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
										    	} else {
											    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_music));
										            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
										    	}
										    }
							            } else if (DeviceUtils.isAvatarModel(device.deviceType)) {
										    // Reloads modeIndex from preferences. This also
										    // changes the field that selectAvailableSource starts
										    // its slot search from.
										    modeIndex = PreferencesUtils.getLastModeIndex(getActivity());
										    Log.debug(TAG, "mLastModeIndex " + modeIndex);
										    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
									            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
											    Log.debug(TAG, "mLastModeIndex " + modeIndex);
											    // SD slots 0 to 3 map to sd_card_1 to sd_card_4. Any
											    // other saved index falls back to sd_card_1.
											    switch (modeIndex) {
											    	case 0:
												    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_1));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
											    		break;
											    	case 1:
												    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_2));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
											    		break;
											    	case 2:
												    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_3));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
											    		break;
											    	case 3:
												    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_4));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
											    		break;
											    	default:
														((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.sd_card_1));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[0]);
											    		break;
											    }
                                            } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
											    ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
											    // USB slots 0 and 1 map to USB_1 and USB_2. Any
											    // other saved index falls back to USB_1.
											    switch (modeIndex) {
											    	case 0:
												    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.USB_1));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
											    		break;
											    	case 1:
												    	((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.USB_2));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
											    		break;
											    	default:
														((recentViewHolderItem) viewHolder).musicArtist.setText(getResources().getString(R.string.USB_1));
											            ((recentViewHolderItem) viewHolder).sourceIcon.setImageResource(SbxCardsManager.Recent.thumbnailResourceArray[1]);
											    		break;
											    }
										    }
							            }
						            }

					            }
					        } else {
					        	((recentViewHolderItem) viewHolder).shuffleIcon.setVisibility(View.INVISIBLE);
					        }
					    } else if (viewHolder instanceof recentViewHolderHeaderSources) {
					    	((recentViewHolderHeaderSources) viewHolder).header.setText(getResources().getText(R.string.recent_sources_header));
					        ((recentViewHolderHeaderSources) viewHolder).subtitle.setText(getResources().getText(R.string.recent_sources_subtitle));

							// Avatar models show the more-sources link and attach a fresh listener
							// on each bind, so no listener from an earlier bind stays on a
							// recycled view. Every other model hides the link with GONE.
							if (DeviceUtils.isAvatarModel(device.deviceType)) {
								((recentViewHolderHeaderSources) viewHolder).moreSource.setVisibility(View.VISIBLE);
								((recentViewHolderHeaderSources) viewHolder).moreSource.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.debug(TAG, " more source clicked ");
										// Opens SourceFragment in main_container only while
										// connected, then refreshes the toolbar for the new
										// screen.
										if (deviceManager.isConnected()) {
											MainActivity.showFragment(getActivity(),
													R.id.main_container,
													new SourceFragment(),
													SourceFragment.class.getName(),
													R.string.nav_source
											);
											MainActivity.refreshToolbar(getActivity());
										} else {
											MainActivity.showDeviceNotConnected(getActivity());
										}
									}
								});
							} else if (DeviceUtils.isLegacyModel(device.deviceType)){
								((recentViewHolderHeaderSources) viewHolder).moreSource.setVisibility(View.GONE);
							} else {
								((recentViewHolderHeaderSources) viewHolder).moreSource.setVisibility(View.GONE);
							}


					    } else if (viewHolder instanceof recentViewHolderSbxProfileHeader) {
					    	((recentViewHolderSbxProfileHeader) viewHolder).header.setText(getResources().getText(R.string.recent_sound_experience));
					        ((recentViewHolderSbxProfileHeader) viewHolder).subtitle.setText(getResources().getText(R.string.recent_sound_experience_subtitle));
							((recentViewHolderSbxProfileHeader) viewHolder).more.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens SbxProfileFragment under the sound_profile title only
									// while connected; otherwise it shows the not-connected
									// dialog.
									if (deviceManager.isConnected()) {
										MainActivity.showFragment(getActivity(),
												R.id.main_container,
												new SbxProfileFragment(),
												SbxProfileFragment.class.getName(),
												R.string.sound_profile
										);
										MainActivity.refreshToolbar(getActivity());
									} else {
										MainActivity.showDeviceNotConnected(getActivity());
									}
								}
							});
					    } else if (viewHolder instanceof recentViewHolderSbxProfileToggle) {
							((recentViewHolderSbxProfileToggle) viewHolder).toggleName.setText(recentItems.get(position).getTitle());
							((recentViewHolderSbxProfileToggle) viewHolder).toggleIcon.setImageResource(recentItems.get(position).getImageResId());
							// The toggle's urlPath key chooses which device flag drives the card's
							// selected state. These are the same keys the click handler uses, and
							// they are compared ignoring case.
							String tempString = recentItems.get(position).getUrlPath().toString();
							if (device != null) {
								if(tempString.equalsIgnoreCase("XFI")) {
									viewHolder.itemView.setSelected(device.xfiEnabled);
								} else if (tempString.equalsIgnoreCase("SuperWide15.2")) {
									viewHolder.itemView.setSelected(device.superWideOn);
								} else if (tempString.equalsIgnoreCase("Dolby")) {
									viewHolder.itemView.setSelected(device.dolbyEnabled);
								}
								// The card is made visible before the margin logic runs, because a
								// recycled holder may carry GONE from an earlier bind of the third
								// toggle.
								viewHolder.itemView.setVisibility(View.VISIBLE);



								// Margins are in pixels. The first toggle key gets 10 on the left
								// only, the key checked last gets 10 on the right only, and any
								// other key gets vertical margins only.
								if (tempString.equalsIgnoreCase("XFI")) {
									ViewGroup.MarginLayoutParams margin =
											(ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
									margin.setMargins(10, 10, 0, 10);
									viewHolder.itemView.setLayoutParams(margin);
								} else if (tempString.equalsIgnoreCase("Dolby")) {
									ViewGroup.MarginLayoutParams margin =
											(ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
									margin.setMargins(0, 10, 10, 10);
									viewHolder.itemView.setLayoutParams(margin);
									// When device.dolbySupported is false this card is hidden with
									// GONE. The span lookup then gives each remaining toggle 3
									// spans instead of 2: with 3 columns the grid has 6 spans, so
									// two toggles of 3 fill a row as three toggles of 2 would.
									if (device != null) {
										if (device.dolbySupported) {
											viewHolder.itemView.setVisibility(View.VISIBLE);
										} else {
											viewHolder.itemView.setVisibility(View.GONE);
										}
									}
								} else {
									ViewGroup.MarginLayoutParams margin =
											(ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
									margin.setMargins(0, 10, 0, 10);
									viewHolder.itemView.setLayoutParams(margin);
								}

							}


					    } else if (viewHolder instanceof recentViewHolderSbxProfileItem) {
					    	((recentViewHolderSbxProfileItem) viewHolder).profileName.setText(recentItems.get(position).getTitle());
					    	((recentViewHolderSbxProfileItem) viewHolder).profileImage.setImageResource(recentItems.get(position).getImageResId());

					    } else if (viewHolder instanceof recentViewHolderHeaderMusicDummy) {
					    	// Placeholder titles OFFLINE and NOSOURCE select the
					    	// connect_to_speaker or no_music_insert_usb_or_sd message. Any other
					    	// title leaves the layout's default text.
					    	if (recentItems.get(position).getTitle().equalsIgnoreCase("OFFLINE")) {
					            ((recentViewHolderHeaderMusicDummy) viewHolder).emptyText.setText(getResources().getText(R.string.connect_to_speaker));
					    	} else if (recentItems.get(position).getTitle().equalsIgnoreCase("NOSOURCE")) {
					    		((recentViewHolderHeaderMusicDummy) viewHolder).emptyText.setText(getResources().getText(R.string.no_music_insert_usb_or_sd));
					    	}
					    }
				    }
				
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
	        // A view type outside 0 to 7 matches no branch and returns null.
	        RecyclerView.ViewHolder viewHolder = null;
	        View view;

	        // Type 0 is the music header, 1 and 3 share the card item, 2 is the sources header, 4
	        // the empty-source placeholder, 5 the profile header, 6 a toggle and 7 a profile item.
	        if (viewType == 0) {
	            view = LayoutInflater.from(viewGroup.getContext())
	            	    .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_card_header_music, viewGroup, false);
	            viewHolder = new recentViewHolderHeaderMusic(view);

	        } else if (viewType == 1 || viewType == 3) {
	            view = LayoutInflater.from(viewGroup.getContext())
	                        .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_card_item, viewGroup, false);
	            viewHolder = new recentViewHolderItem(view);

	        } else if (viewType == 2) {
	            view = LayoutInflater.from(viewGroup.getContext())
	            	    .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_card_header_source, viewGroup, false);
	            viewHolder = new recentViewHolderHeaderSources (view);

	        } else if (viewType == 4) {
	            view = LayoutInflater.from(viewGroup.getContext())
	            	    .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_music_not_available, viewGroup, false);
	            viewHolder = new recentViewHolderHeaderMusicDummy(view);
	        } else if (viewType == 5) {
	            view = LayoutInflater.from(viewGroup.getContext())
	            	    .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_card_header_sbxprofile, viewGroup, false);
	            viewHolder = new recentViewHolderSbxProfileHeader(view);
	        } else if (viewType == 6) {
	            view = LayoutInflater.from(viewGroup.getContext())
	            	    .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_card_item_sbxprofile_toggle, viewGroup, false);
	            viewHolder = new recentViewHolderSbxProfileToggle(view);
	        } else if (viewType == 7) {
	            view = LayoutInflater.from(viewGroup.getContext())
	            	    .inflate(com.fennolor.apps.avatarconnect.R.layout.recent_card_item_sbxprofile, viewGroup, false);
	            viewHolder = new recentViewHolderSbxProfileItem(view);
	        }
	        return viewHolder;
	    }

	    @Override
	    public void onViewAttachedToWindow(RecyclerView.ViewHolder paramViewHolder) {
	        super.onViewAttachedToWindow(paramViewHolder);
	    }
	}

	/**
	 * Log tag for this fragment.
	 */
	private static final String TAG = "AvatarConnect.RecentFragment";
			/**
			 * Message codes for uiHandler, numbered 0 through 14. onDestroy clears them by looping
			 * over exactly that range, so a new code above 14 would not be cleared there.
			 */
			final static int MSG_ON_DEVICE_CONNECTED = 0x00000000;
			final static int MSG_SHUFFLE = 0x00000001;
			final static int MSG_TRIGGER_PLAY = 0x00000002;
			final static int MSG_TRIGGER_NEXT = 0x00000003;
			final static int MSG_TRIGGER_PLAYBACK_CHECK = 0x00000004;
			final static int MSG_TRIGGER_CARD_PLAYBACK = 0x00000005;
			final static int MSG_TRIGGER_PLAY_RELEASE = 0x00000006;
			final static int MSG_TRIGGER_FOLDER_REFRESH = 0x00000007;
			final static int MSG_TRIGGER_NOW_PLAYING_UI = 0x00000008;
			final static int MSG_VERIFY_DEVICE_READY = 0x00000009;
			final static int MSG_WAIT_DEVICE_READY = 0x0000000A;
			final static int MSG_ENSURE_FOLDER_REFRESH = 0x0000000B;
			final static int MSG_CHECK_PLAY_SUCCESS = 0x0000000C;
			final static int MSG_IGNORE_HARDWARE_BUTTONS = 0x0000000D;
			final static int MSG_RELEASE_HARDWARE_BUTTONS = 0x0000000E;

			/**
			 * Index of the card's track from the last activateItem, passed to playTrack when a
			 * playback message runs.
			 */
			private int cardIndex;
			private int itemFlag;
			private int historyId;
			private int sourceMode;
			/**
			 * Image resource id of the last tapped music or shuffle card. resumePlayback copies it
			 * into the device's usbShuffleItem and sdShuffleItem.
			 */
			private int itemValue;
			private int lastPosition;
			private int lastIndex;
			/**
			 * Retry counter for MSG_VERIFY_DEVICE_READY. It is reset by selectAvailableSource and
			 * when that chain ends.
			 */
			private int modeRetries;
			/**
			 * Retry counter for MSG_WAIT_DEVICE_READY. It is reset by scheduleDeviceReady and when
			 * that chain ends.
			 */
			private int readyRetries;
			/**
			 * Retry counter for MSG_CHECK_PLAY_SUCCESS. It is reset by scheduleSuccessCheck and
			 * when that chain ends.
			 */
			private int successRetries;
			/**
			 * Slot index within the SD or USB source. It is loaded from preferences and advanced
			 * cyclically by selectAvailableSource.
			 */
			private int modeIndex;
			/**
			 * Retry counter for the now-playing poll; scheduleNowPlayingCheck resets it.
			 */
			private int nowPlayingRetries;
			/**
			 * Count passed to loadRecentItems. updateOrientation sets it to columns * 2 - 1, for
			 * example 5 with three columns; it stays 0 if updateOrientation never assigns it.
			 */
			private int spare;
			private int recentLimit;
			/**
			 * Number of card columns. The grid is built with twice this many spans so that
			 * standard cards take 2 spans each.
			 */
			private int columns;
			private int spanHint;
			int flags;
			public final int maxCount;
			private int selectedIndex;
			private SbxDeviceManager deviceManager;
			private SbxConnectionManager connectionManager;
			private SbxDevice device;
			private AlertDialog dialog;
			/**
			 * Entries the adapter binds. It is replaced as a whole by loadRecentItems and is null
			 * until the first successful load.
			 */
			private ArrayList<RecentItemObject> recentItems;
    		private String itemTitle;
    		private String itemSubtitle;
    		/**
    		 * Key of the last activated card, sent with playTrack or playByPath.
    		 */
    		private String itemKey;
    		/**
    		 * Path of the last activated card, used by playByPath. Source and profile cards keep
    		 * their lookup key in this same urlPath field.
    		 */
    		private String urlPath;
			/**
			 * Tag of the last playback screen saved in preferences. Comparing it with the SD and
			 * USB fragment names decides which source to fall back to.
			 */
			private String lastFragmentTag;
			private StateFulRecyclerView recyclerView;
			private GridLayoutManager layoutManager;
		    private RecyclerViewAdapter adapter;
		    private Context context;
		    private MusicFolderHelper folderHelper;
			private final boolean isEnabled = true;
			private boolean errorDialogShown;
			/**
			 * Keeps registerRefreshReceiver and unregisterRefreshReceiver in step, so the receiver
			 * is registered with the activity at most once.
			 */
			private boolean receiverRegistered = false;
			/**
			 * Passed to playTrack and playByPath. activateItem sets it to true only when the
			 * legacy device must first switch to the card's source.
			 */
			private boolean forceReload;
			private boolean modeReady;
			private boolean musicPending;
			private boolean connectionWatching;
			/**
			 * True from the moment the wait-ready chain issues its folder refresh until the next
			 * REFRESH_SUCCESS broadcast. Only a success arriving in that window counts.
			 */
			private boolean awaitingSuccess;
			/**
			 * Set by the receiver when an awaited REFRESH_SUCCESS carries success.
			 * MSG_CHECK_PLAY_SUCCESS polls it, and scheduleFolderRefresh clears it.
			 */
			private boolean successReceived;
			/**
			 * While true, card taps send no commands. MSG_IGNORE_HARDWARE_BUTTONS sets it and
			 * MSG_RELEASE_HARDWARE_BUTTONS clears it.
			 */
			private boolean suppressActions;
		    private static final Object lock = new Object();
		    private BroadcastReceiver refreshReceiver;
			/**
			 * Filled from the remote manager by refreshSourceAvailability, and only while
			 * connected. Legacy code reads indexes 0 and 1 for the SD and USB fallbacks and 2 and
			 * 3 to guard the aux and usb_speaker cards. selectAvailableSource reads modeIndex + 1
			 * (1 to 4) for SD slots and modeIndex + 14 (14 to 15) for USB slots.
			 */
			boolean sourceAvailability[];
			public View.OnClickListener connectClickListener;
			@SuppressLint("HandlerLeak")
			public final Handler uiHandler;

	public RecentFragment() {
		maxCount = 5;
		historyId = 0;
		cardIndex = 0;
		modeReady = false;
        itemFlag = 0;
        sourceMode = 0;
        itemValue = 0;
        spanHint = 0;
        columns = 3;
        spare = 0;
        recentLimit = 0;
        recentItems = null;
        itemTitle = "";
        itemSubtitle = "";
        itemKey = "";
        urlPath = "";
        forceReload = false;
        lastPosition = -1;
        musicPending = false;
        connectionManager = null;
        adapter = null;
        connectionWatching = false;
        errorDialogShown = false;
        selectedIndex = 0;
        lastIndex = 0;
        modeRetries = 0;
        nowPlayingRetries = 0;
        readyRetries = 0;
        awaitingSuccess = false;
        successReceived = false;
        successRetries = 0;
        suppressActions = false;
        // Handles device-state broadcasts. Most actions only rebind the grid from the current
        // device fields, while availability and connection events reload or rebuild the list
        // first.
        refreshReceiver = new BroadcastReceiver() {
			@SuppressWarnings("deprecation")
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Bundle extras = intent.getExtras();

				// Hardware-button events need only a rebind, because toggle cards read their
				// selected state straight from the device flags.
				if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE")) {
					Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON_ENABLE");
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
					Log.debug(TAG, "ACTION_REFRESH_HW_BUTTON");
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE")) {
					Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE");
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// A mode change also restarts the now-playing poll with a fresh retry budget.
					scheduleNowPlayingCheck(0);
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE_AVAILABILITY")) {
					Log.debug(TAG, "ACTION_REFRESH_DEVICE_MODE_AVAILABILITY");
					// The list is reloaded before notifying, because availability can change which
					// source cards the loader returns.
					loadRecentItems();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected")) {
					Log.debug(TAG, "ACTION_ON_DEVICE_CONNECTED");
					// On connect, refreshLayout rebuilds the layout manager and adapter from a
					// fresh list after availability is read.
					refreshSourceAvailability();
					if (deviceManager != null) {
						refreshLayout();
					}
					scheduleNowPlayingCheck(0);
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW")) {
					Log.debug(TAG, "ACTION_REFRESH_VIEW");
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DOLBY_CONTROL")) {
					Log.debug(TAG, "ACTION_REFRESH_DOLBY_CONTROL");
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR")) {
					Log.debug(TAG, "ACTION_REFRESH_ERROR");
					// The error code travels in the LUCI_MSG_CALLBACK extra. showError maps it to
					// a message and also deletes the last activated history item.
					if (intent.getExtras() != null) {
						String error = intent.getExtras().getString("LUCI_MSG_CALLBACK");
						showError(error);
					}
				} else if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_SUCCESS")) {
					Log.debug(TAG, "ACTION_REFRESH_SUCCESS");
					// The flag is cleared on every REFRESH_SUCCESS broadcast, so only the first
					// one after the wait-ready chain arms awaitingSuccess can set successReceived.
					if (awaitingSuccess) {
						if (intent.getExtras() != null) {
							if (intent.getExtras().getString("LUCI_MSG_CALLBACK").equalsIgnoreCase("success")) {
								successReceived = true;
							}
						}
					}
					awaitingSuccess = false;
				}

			}
		};

        connectClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When connected, the clicked view's id is matched; the musicSource_Empty case
				// takes no action. When not connected, the not-connected dialog is shown.
				if (deviceManager.isConnected()) {
					switch(view.getId()) {
						case com.fennolor.apps.avatarconnect.R.id.musicSource_Empty:
							break;
					}
				} else {
					MainActivity.showDeviceNotConnected(getActivity());
				}
			}
		};

        uiHandler = new Handler() {
		    public void handleMessage(Message message) {
			int msgWhat = message.what;
			    switch (msgWhat) {
				    // arg1 carries the mode value and arg2 the source slot. Only avatar models
				    // pass the slot on to setDeviceMode.
				    case MSG_ON_DEVICE_CONNECTED:
					    if (deviceManager != null) {
						int newMode = message.arg1;
						int musicSource = message.arg2;
							if (DeviceUtils.isLegacyModel(device.deviceType)) {
								deviceManager.getRemoteManager().setDeviceMode(newMode);
			            	} else if (DeviceUtils.isAvatarModel(device.deviceType)) {
							deviceManager.getRemoteManager().setDeviceMode(newMode, musicSource);
				            } else {
				            	deviceManager.getRemoteManager().setDeviceMode(newMode);
				            }
					    }
					break;
				    // Runs applyShuffleMode after the delay chosen by the scheduling code, for
				    // example 3 s after play.
				    case MSG_SHUFFLE:
					    applyShuffleMode();
					break;
				    case MSG_TRIGGER_PLAY:
					    if (deviceManager != null) {
						Log.debug(TAG, "MSG_TRIGGER_PLAY");
						deviceManager.getRemoteManager().play();
				            }
					break;
				    case MSG_TRIGGER_NEXT:
					    if (deviceManager != null) {
						Log.debug(TAG, "MSG_TRIGGER_NEXT");
						deviceManager.getRemoteManager().next();
				            }
					break;
				    // Plays the card recorded by activateItem: legacy models by track index, other
				    // models by path.
				    case MSG_TRIGGER_PLAYBACK_CHECK:
					if (deviceManager != null) {
					    if (DeviceUtils.isLegacyModel(device.deviceType)) {
						if (deviceManager.getRemoteManager().playTrack(cardIndex, itemKey, forceReload) == false) {
						    MainActivity.showPlaybackError(getActivity());
						}
					    } else if (DeviceUtils.isAvatarModel(device.deviceType)) {
						if (deviceManager.getRemoteManager().playByPath(urlPath, itemKey, forceReload) == false) {
						    MainActivity.showPlaybackError(getActivity());
						}
					    } else {
						if (deviceManager.getRemoteManager().playByPath(urlPath, itemKey, forceReload) == false) {
						    MainActivity.showPlaybackError(getActivity());
						}
					    }
					}
					break;
				    // Same as the playback check for legacy and avatar models. Models that are
				    // neither play by track index here, where the playback check plays by path.
				    case MSG_TRIGGER_CARD_PLAYBACK:
					    if (deviceManager != null) {
						if (DeviceUtils.isLegacyModel(device.deviceType)) {
						    if (deviceManager.getRemoteManager().playTrack(cardIndex, itemKey, forceReload) == false) {
							MainActivity.showPlaybackError(getActivity());
						    }
						} else if (DeviceUtils.isAvatarModel(device.deviceType)) {
						    if (deviceManager.getRemoteManager().playByPath(urlPath, itemKey, forceReload) == false) {
							MainActivity.showPlaybackError(getActivity());
						    }
						} else {
						    if (deviceManager.getRemoteManager().playTrack(cardIndex, itemKey, forceReload) == false) {
							MainActivity.showPlaybackError(getActivity());
						    }
						}
					    }
					break;
				    // Pauses when the device is in mode 1 or 2 with play state 1. showError
				    // schedules this 100 ms after an error.
				    case MSG_TRIGGER_PLAY_RELEASE:
					    if (deviceManager != null) {
						if (device.deviceMode == 1) {
						    if (device.genericPlayState == 1) {
							deviceManager.getRemoteManager().pause();
						    }
						} else if (device.deviceMode == 2) {
						    if (device.genericPlayState == 1) {
							deviceManager.getRemoteManager().pause();
						    }
						}
					    }
					break;
				    // Requests playlist 0 when the device is in mode 1 or 2, and resets the folder
				    // level count whenever a device is present.
				    case MSG_TRIGGER_FOLDER_REFRESH:
					    if (device != null) {
						if (deviceManager != null) {
						    if (device.deviceMode == 2) {
							deviceManager.getRemoteManager().requestPlaylist(0);
						    } else if (device.deviceMode == 1) {
							deviceManager.getRemoteManager().requestPlaylist(0);
						    }
						}
						MusicFolderFragment.folderLevelCount = 0;
					    }
					break;
				    // Asks for the now-playing screen once device.ready is true. Until then it
				    // re-posts itself every 1500 ms while nowPlayingRetries is at most 5, so it
				    // makes at most six retries (about 9 s) and then stops without a request.
				    case MSG_TRIGGER_NOW_PLAYING_UI:
					try {
					    if (device != null) {
						if (deviceManager.isConnected()) {
						    if (DeviceUtils.isAvatarModel(device.deviceType)) {
							if (connectionManager != null) {
							    if (device.ready) {
								Log.debug(TAG, "no retry get now playing UI");
								MusicFolderHelper.request(MusicFolderHelper.NOW_PLAYING);
								
								// Clears any queued duplicates so the now-playing request is not
								// repeated.
								uiHandler.removeMessages(MSG_TRIGGER_NOW_PLAYING_UI);
							    } else {
								Log.debug(TAG, "Retry get now playing UI");
								if (nowPlayingRetries <= 5) {
								    if (uiHandler != null) {
									uiHandler.removeMessages(MSG_TRIGGER_NOW_PLAYING_UI);
									uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_NOW_PLAYING_UI, 1500);
									nowPlayingRetries++;
								    }
								}
							    }
							}
						    }
						}
					    }
					} catch (Exception e) {
					    e.printStackTrace();
					}
					break;
				    // Polls isModeReady every second. The counter allows 16 re-posts (counter 0 to
				    // 15), and then the sequence proceeds anyway. In both cases it plays at once,
				    // skips to the next track at 1 s, releases the hardware buttons at 2 s and
				    // sets shuffle at 3 s.
				    case MSG_VERIFY_DEVICE_READY:
					Log.debug(TAG, "[MSG_VERIFY_DEVICE_READY]");
					try {
					    if (device != null) {
						if (device.isModeReady == true) {
						    Log.debug(TAG, "DEVICE_MODE_READY !!!");
						    uiHandler.removeMessages(MSG_VERIFY_DEVICE_READY);
						    Log.debug(TAG, "HandlePlay");
						    schedulePlay(0);
						    Log.debug(TAG, "handlerNext");
						    scheduleNext(1000);
						    Log.debug(TAG, "handlerLoop");
						    scheduleShuffle(3000);
						    modeRetries = 0;
						    scheduleResume(2000);
						    
						} else {
						    Log.debug(TAG, "DEVICE_MODE not READY !!!");
						    if (modeRetries <= 15) {
							Log.debug(TAG, "DEVICE_MODE NOT READY !!! less than 15 " + ", counter " + modeRetries );
							uiHandler.removeMessages(MSG_VERIFY_DEVICE_READY);
							uiHandler.sendEmptyMessageDelayed(MSG_VERIFY_DEVICE_READY, 1000);
							modeRetries++;
						    } else {
							Log.debug(TAG, "DEVICE_MODE NOT READY !!! more than 15 " + " TIME OUT , counter " + modeRetries );
							uiHandler.removeMessages(MSG_VERIFY_DEVICE_READY);
							Log.debug(TAG, "HandlePlay");
							schedulePlay(0);
							Log.debug(TAG, "handlerNext");
							scheduleNext(1000);
							Log.debug(TAG, "handlerLoop");
							scheduleShuffle(3000);
							modeRetries = 0;
							scheduleResume(2000);
						    }
						}
					    }
					} catch (Exception e) {
					    e.printStackTrace();
					}
					break;
				    // Same polling as the verify chain. When ready, or after 16 retries, it asks
				    // for a folder refresh, starts the success check and arms awaitingSuccess.
				    case MSG_WAIT_DEVICE_READY:
					try {
					    if (device != null && device != null) {
						if (device.isModeReady == true) {
						    Log.debug(TAG, "DEVICE_MODE_READY !!!");
						    uiHandler.removeMessages(MSG_WAIT_DEVICE_READY);
						    scheduleFolderRefresh(0);
						    scheduleSuccessCheck(0);
						    // The flag can be set after the messages are queued, because this
						    // handler runs them one at a time on the same Looper. Both zero-delay
						    // messages run only after this case returns.
						    awaitingSuccess = true;
						    readyRetries = 0;
						} else {
						    Log.debug(TAG, "DEVICE_MODE not READY !!!");
						    if (readyRetries <= 15) {
							Log.debug(TAG, "DEVICE_MODE NOT READY !!! less than 15 " + ", counter " + readyRetries );
							uiHandler.removeMessages(MSG_WAIT_DEVICE_READY);
							uiHandler.sendEmptyMessageDelayed(MSG_WAIT_DEVICE_READY, 1000);
							readyRetries++;
						    } else {
							Log.debug(TAG, "DEVICE_MODE NOT READY !!! more than 15 " + " TIME OUT , counter " + readyRetries );
							uiHandler.removeMessages(MSG_WAIT_DEVICE_READY);
							scheduleFolderRefresh(0);
							scheduleSuccessCheck(0);
							awaitingSuccess = true;
							readyRetries = 0;
						    }
						}
					    }
					} catch (Exception e) {
					    e.printStackTrace();
					}
					break;
				    // Refreshes the playlist the device plays from, as the first step after the
				    // device is ready for a card play.
				    case MSG_ENSURE_FOLDER_REFRESH:
					try {
					    deviceManager.getRemoteManager().refreshPlaylist();
					} catch (Exception e) {
					    e.printStackTrace();
					}
					break;
				    // Waits for successReceived, checking every second with up to 11 retries
				    // (counter 0 to 10). Success or timeout both lead to the playback check and an
				    // immediate release of the hardware buttons.
				    case MSG_CHECK_PLAY_SUCCESS:
					try {
					    if (device != null && device != null) {
						if (successReceived) {
						    Log.debug(TAG, "Is play constants success");
						    uiHandler.removeMessages(MSG_CHECK_PLAY_SUCCESS);
						    schedulePlaybackCheck(0);
						    successRetries = 0;
						    scheduleResume(0);
						} else {
						    if (successRetries <= 10) {
							Log.debug(TAG, "Not yet success " + successRetries );
							uiHandler.removeMessages(MSG_CHECK_PLAY_SUCCESS);
							uiHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAY_SUCCESS, 1000);
							successRetries++;
						    } else {
							uiHandler.removeMessages(MSG_CHECK_PLAY_SUCCESS);
							schedulePlaybackCheck(0);
							successRetries = 0;
							scheduleResume(0);
						    }
						}
					    }
					} catch (Exception e) {
					    e.printStackTrace();
					}
					break;
				    // Blocks both card taps (suppressActions) and the activity's hardware buttons
				    // until MSG_RELEASE_HARDWARE_BUTTONS runs.
				    case MSG_IGNORE_HARDWARE_BUTTONS:
					suppressActions = true;
					MainActivity.disableHardwareButtons(getActivity());
					break;
				    case MSG_RELEASE_HARDWARE_BUTTONS:
					MainActivity.enableHardwareButtons(getActivity());
					suppressActions = false;
					break; 
					
				}
		    }
		};
		flags = 0;

	}
	
    /**
     * Replaces any pending suppress request, so only the most recent delay applies.
     */
    private void scheduleSuppress(int delayMs) {
        if (uiHandler != null) {
        	uiHandler.removeMessages(MSG_IGNORE_HARDWARE_BUTTONS);
        	uiHandler.sendEmptyMessageDelayed(MSG_IGNORE_HARDWARE_BUTTONS, delayMs);
        }
    }

    /**
     * Turns a requested mode and slot into MSG_ON_DEVICE_CONNECTED. Legacy and other models send
     * the raw mode with slot 0. Avatar models convert the mode through getDeviceModeValue and skip
     * the request when the device is already in that mode and slot. Otherwise they pause any
     * playing SD or USB source first.
     */
    private void setDeviceMode(int paramInt1, int paramInt2) {
        Log.debug(TAG, "[handlerDeviceMode] "  + " mode " + paramInt1 + " index " + paramInt2);
        if (uiHandler != null) {
            // Drops a mode request that is still queued, so only the latest requested mode is
            // sent.
            uiHandler.removeMessages(MSG_ON_DEVICE_CONNECTED);
            if (DeviceUtils.isLegacyModel(device.deviceType)) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_ON_DEVICE_CONNECTED, paramInt1, 0));
            } else if (DeviceUtils.isAvatarModel(device.deviceType)) {
                if (device != null) {
			    	int modeValue = SbxCardsManager.getDeviceModeValue(paramInt1);
                    // The comparison uses the raw requested mode, while the message below carries
                    // the converted modeValue.
                    if (device.deviceMode == paramInt1 &&
                        device.deviceModeIndex == paramInt2) {
				Log.debug(TAG, "is same mode , no need set mode");
			    } else {
					if (device.deviceMode == 1) {
                        if (device.genericPlayState == 1) {
							deviceManager.getRemoteManager().pause();
                        }
                    } else if (device.deviceMode == 2) {
                        if (device.genericPlayState == 1) {
							deviceManager.getRemoteManager().pause();
                        }
                    }
					// Cleared so that the wait-ready and verify-ready polls wait for the device to
					// report readiness in the new mode.
					device.isModeReady = false;
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_ON_DEVICE_CONNECTED, modeValue, paramInt2));
                    Log.debug(TAG, "is not same mode , need set mode");
                }
                }
            } else {
            	uiHandler.sendMessage(uiHandler.obtainMessage(MSG_ON_DEVICE_CONNECTED, paramInt1, 0));
            }
        }
    }

    private void showToast(String paramString) {
	Toast.makeText(getActivity(), paramString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Releases the hardware buttons and clears suppressActions after the delay, replacing any
     * pending release.
     */
    private void scheduleResume(int delayMs) {
    	if (uiHandler != null) {
        	uiHandler.removeMessages(MSG_RELEASE_HARDWARE_BUTTONS);
        	uiHandler.sendEmptyMessageDelayed(MSG_RELEASE_HARDWARE_BUTTONS, delayMs);
        }
    }

    /**
     * Maps a device error code (ignoring case) to a localized message and shows it in a cancelable
     * dialog registered with the activity. An unrecognized code shows an empty message. A null
     * code skips everything, including the history cleanup.
     */
    private void showError(String error) {
	try {
	    String errorMessage = "";
	    if (error != null) {
		if (error.equalsIgnoreCase("error_playfail")) {
		    errorMessage = getResources().getString(R.string.recent_song_not_found);
		} else if (error.equalsIgnoreCase("error_nourl")) {
		    errorMessage = getResources().getString(R.string.recent_song_no_url);
		} else if (error.equalsIgnoreCase("error_noprevsong")) {
		    errorMessage = getResources().getString(R.string.recent_song_no_prev);
		} else if (error.equalsIgnoreCase("error_nonextsong")) {
		    errorMessage = getResources().getString(R.string.recent_song_no_next);
		} else if (error.equalsIgnoreCase("error_deviceBusy")) {
		    errorMessage = getResources().getString(R.string.device_busy);
		} else if (error.equalsIgnoreCase("NO_SDCARD")) {
		    errorMessage = getResources().getString(R.string.no_music_insert_sdcard);
		}

		    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setMessage(errorMessage);
		    builder.setCancelable(true);
		    builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		    });
		    
			
				dialog = builder.create();
		    	dialog.show();
		    	MainActivity.registerDialog(dialog);
		    
		    // Removes the history entry recorded by the last activateItem, rebuilds the grid
		    // without it, and schedules a pause 100 ms later.
		    MusicHistoryManager.deleteItem(getActivity(), historyId);
		    refreshLayout();
		    scheduleModeReset(100);
	    }
	    
	    
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    // The finally block always resets errorDialogShown, even if building the dialog throws.
	    errorDialogShown = false;
	}
    }

    /**
     * Resets the retry budget so each success check gets its full 11 retries.
     */
    private void scheduleSuccessCheck(int delayMs) {
        if (uiHandler != null) {
    		successRetries = 0;
        	uiHandler.removeMessages(MSG_CHECK_PLAY_SUCCESS);
        	uiHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAY_SUCCESS, delayMs);
        }
    }
    
    /**
     * Clears successReceived before requesting the refresh, so a success from an earlier request
     * cannot end the new check early.
     */
    private void scheduleFolderRefresh(int delayMs) {
        if (uiHandler != null) {
        	successReceived = false;
        	uiHandler.removeMessages(MSG_ENSURE_FOLDER_REFRESH);
        	uiHandler.sendEmptyMessageDelayed(MSG_ENSURE_FOLDER_REFRESH, delayMs);
        }
    }

    /**
     * Replaces any pending play request, so several scheduling paths collapse into one play.
     */
    private void schedulePlay(int delayMs) {
    	if (uiHandler != null) {
        	uiHandler.removeMessages(MSG_TRIGGER_PLAY);
        	uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_PLAY, delayMs);
        }
    }
    
    private void registerRefreshReceiver() {
    	
        // Registers one receiver for all nine actions handled in onReceive. The flag keeps
        // repeated calls from onActivityCreated and onResume from registering it twice.
        if (receiverRegistered == false) {
		    IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.OnDeviceConnected");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SUCCESS");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE_AVAILABILITY");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            intentFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DOLBY_CONTROL");
		    getActivity().registerReceiver(refreshReceiver, intentFilter);
		    
		}
        receiverRegistered = true;
        
    }

    /**
     * Schedules MSG_TRIGGER_PLAY_RELEASE, which pauses an SD or USB source that is playing.
     */
    private void scheduleModeReset(int delayMs) {
	if (uiHandler != null) {
	    uiHandler.removeMessages(MSG_TRIGGER_PLAY_RELEASE);
	    uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_PLAY_RELEASE, delayMs);
	}
    }

    private void unregisterRefreshReceiver() {
       
        // Unregisters only if registered, so calling this twice is harmless.
        if (receiverRegistered == true) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        
        receiverRegistered = false;
    }
    
    private void scheduleShuffle(int delayMs) {
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_SHUFFLE);
            uiHandler.sendEmptyMessageDelayed(MSG_SHUFFLE, delayMs);
        }
    }

    /**
     * Used by resumePlayback for avatar models outside modes 1 and 2. It blocks the buttons,
     * clears isModeReady, picks an SD slot (mode 1) or USB slot (mode 2) from the last playback
     * screen, and starts the verify-ready chain. The method is synchronized on the fragment.
     */
    private synchronized void selectAvailableSource() {
	try {
	            scheduleSuppress(0);
	            
	            if (deviceManager != null) {
	                if (device != null) {
			    device.isModeReady = false;
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
				// If the current SD slot is unavailable, the loop tries the next slots cyclically.
				// For example, with modeIndex 1 and availability [2] false, [3] false, [4] true,
				// it checks slot 2 and then slot 3 and calls setDeviceMode(1, 3). If no slot is
				// found after four steps, no mode is set, but the verify chain below still starts.
				if (sourceAvailability[modeIndex + 1] == false) {
				    for (int sourceAvailCount = 0; sourceAvailCount < 4; sourceAvailCount++) {
					modeIndex++;
					if (modeIndex >= 4) {
					    modeIndex = 0;
					}
					if (sourceAvailability[modeIndex + 1] == true) {
					    setDeviceMode(1, modeIndex);
					    Log.debug(TAG, "SDCARD counter " + modeIndex);
					    break;
					}
				    }  
				} else {
				    // The current slot is available, so active playback is paused before the same
				    // mode and slot are requested again.
				    if (device.genericPlayState == 1) {
					deviceManager.getRemoteManager().pause();
				    }
				    setDeviceMode(1, modeIndex);
				}
			    } else {
				// Any tag other than the SD screen uses the USB slots at indexes 14 and 15. For
				// example, with modeIndex 0, [14] false and [15] true, modeIndex becomes 1 and
				// setDeviceMode(2, 1) is called.
				if (sourceAvailability[modeIndex + 14] == false) {
				    for (int sourceAvailCount = 0; sourceAvailCount < 2; sourceAvailCount++) {
					modeIndex++;
					if (modeIndex >= 2) {
					    modeIndex = 0;
					}
					if (sourceAvailability[modeIndex + 14] == true) {
					    setDeviceMode(2, modeIndex);
					    Log.debug(TAG, "USBHOST counter " + modeIndex);
					    break;
					}
				    }  
				} else {
				    if (device.genericPlayState == 1) {
					deviceManager.getRemoteManager().pause();
				    }
				    setDeviceMode(2, modeIndex);
				}
			    }
			    // Restarts the verify-ready chain with a fresh retry budget. That chain then
			    // plays, skips, shuffles and releases the buttons.
			    modeReady = true;
			    if (uiHandler != null) {
				modeRetries = 0;
				uiHandler.removeMessages(MSG_VERIFY_DEVICE_READY);
				uiHandler.sendEmptyMessage(MSG_VERIFY_DEVICE_READY);
			    }
	                }
	            }
	} catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleNext(int delayMs) {
    	if (uiHandler != null) {
        	uiHandler.removeMessages(MSG_TRIGGER_NEXT);
        	uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_NEXT, delayMs);
        }
    }

    /**
     * Legacy and other models set play mode 3 unless it is already 3. Avatar models in mode 1 or 2
     * set shuffle mode 1 only when it is 0, so a device already shuffling gets no command.
     */
    private void applyShuffleMode() {
        if (device != null) {
            if (DeviceUtils.isLegacyModel(device.deviceType)) {
                if(device.playMode != 3) {
                    deviceManager.getRemoteManager().setPlayMode(3);
                }
            }
            else
            if (DeviceUtils.isAvatarModel(device.deviceType)) {
                if (device.deviceMode == 1) {
				Log.debug(TAG, "mDevice.SDCARD_SHUFFLE_MODE " + device.shuffleMode);
				if (device.shuffleMode == 0) {
				    deviceManager.getRemoteManager().setShuffleMode(1);
				}
			    }
			    else if (device.deviceMode == 2) {
				Log.debug(TAG, "mDevice.USB_SHUFFLE_MODE " + device.shuffleMode);
				if (device.shuffleMode == 0) {
				    deviceManager.getRemoteManager().setShuffleMode(1);
				}
			    }
            } else {
            	if(device.playMode != 3) {
                      deviceManager.getRemoteManager().setPlayMode(3);
                  }
            }
        }
    }

    /**
     * Schedules MSG_TRIGGER_PLAYBACK_CHECK, which plays the card recorded by activateItem and
     * shows an error if that fails.
     */
    private void schedulePlaybackCheck(int delayMs) {
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_TRIGGER_PLAYBACK_CHECK);
            uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_PLAYBACK_CHECK, delayMs);
        }
    }

    /**
     * Picks the column count from MainActivity.smallestScreenWidthDp: 720 gives 5 columns (spare
     * 9), and 600, 320 or any other value gives 3 (spare 5). Below HONEYCOMB_MR2 nothing is
     * assigned, so columns keeps its constructor value 3 and spare stays 0.
     */
    private void updateOrientation() {
        int screenWidth = Utils.displayMetrics.widthPixels;
        int screenHeight = Utils.displayMetrics.heightPixels;

        try {
		    Log.debug(TAG, "mWidth : " + screenWidth + " mHeight : " + screenHeight);
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				if (MainActivity.smallestScreenWidthDp == 720) {
				    columns = 5;
						    spare = ((columns * 2) - 1);
				    Log.error(TAG, "[updateOrientation] Tablet LANDSCAPE. mScreenWidth :" + screenWidth
					      + " mScreenHeight :" + screenHeight);
				} else if (MainActivity.smallestScreenWidthDp == 600) {
				    columns = 3;
						    spare = ((columns * 2) - 1);
				    Log.error(TAG, "[updateOrientation] Tablet PORTRAIT. mScreenWidth :" + screenWidth
					      + " mScreenHeight :" + screenHeight);
				} else if (MainActivity.smallestScreenWidthDp == 320) {
				    columns = 3;
						    spare = ((columns * 2) - 1);
				    Log.error(TAG, "[updateOrientation] Phone PORTRAIT. mScreenWidth :" + screenWidth
					      + " mScreenHeight :" + screenHeight);
				} else {
				    columns = 3;
						    spare = ((columns * 2) - 1);
				    Log.error(TAG, "[updateOrientation] else PORTRAIT. mScreenWidth :"
					      + screenWidth + " mScreenHeight :" + screenHeight);
				}
						    Log.error(TAG, "[updateOrientation]mNoOfMusic. " + spare);
			    }
		    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the wait-ready chain with a fresh counter and blocks hardware buttons immediately.
     * The chain ends in scheduleResume via the success check.
     */
    private void scheduleDeviceReady(int delayMs) {
	if (uiHandler != null) {
		readyRetries = 0;
	    scheduleSuppress(0);
	    uiHandler.removeMessages(MSG_WAIT_DEVICE_READY);
	    uiHandler.sendEmptyMessageDelayed(MSG_WAIT_DEVICE_READY, delayMs);
	}
    }

    /**
     * Replaces recentItems with a list sized from spare and columns. If loading throws, the
     * previous list is kept.
     */
    private void loadRecentItems() {
        try {
            recentItems = SbxCardsManager.Recent.loadRecentItems(context, spare, columns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleCardPlay(int delayMs) {
        if (uiHandler != null) {
        	uiHandler.removeMessages(MSG_TRIGGER_CARD_PLAYBACK);
        	uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_CARD_PLAYBACK, delayMs);
        }
    }

    private void setupLayoutManager() {
    	try {
	    	// Builds a grid with columns * 2 spans. For example, 3 columns give 6 spans, which
	    	// holds three standard 2-span cards per row.
	    	this.layoutManager = new GridLayoutManager(this.context, columns * 2);
		
    		    this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
    			@Override
    			public int getSpanSize(int paramInt) {
    				synchronized (SbxCardsManager.Recent.items) {
    					try {
    						// Headers and placeholders (types 0, 2, 4 and 5) span the full width.
    						// Music, source and profile cards (1, 3 and 7) take 2 spans. Toggles
    						// (6) take 2 or 3 spans depending on device.dolbySupported. A null
    						// device, an unknown type or an exception falls through to 2.
    						if (recentItems.get(paramInt).getType() == 0) {
    				return columns * 2;
    			    } else if (recentItems.get(paramInt).getType() == 2) {
    				return columns * 2;
    			    } else if (recentItems.get(paramInt).getType() == 1) {
    				return 2;
    			    } else if (recentItems.get(paramInt).getType() == 3) {
    				return 2;
    			    } else if (recentItems.get(paramInt).getType() == 4) {
    				return columns * 2;
				    } else if (recentItems.get(paramInt).getType() == 5) {
						return columns * 2;
					} else if (recentItems.get(paramInt).getType() == 6) {
						if (device != null) {
							return device.dolbySupported ? 2 : 3;
						}
					} else if (recentItems.get(paramInt).getType() == 7) {
						return 2;
					}

    						
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    					return 2;
    				}
    		    }
    		});
    		    // A new adapter is created on each call, so every refreshLayout rebinds the whole
    		    // grid. Without a recycler view, only the layout manager is rebuilt.
    		    if (this.recyclerView != null) {
    			this.recyclerView.setHasFixedSize(true);
    			this.recyclerView.setLayoutManager(this.layoutManager);
    			this.adapter = new RecyclerViewAdapter(this.context);
    			this.recyclerView.setAdapter(this.adapter);
    		    }
    	    } catch (Exception e) {
    		e.printStackTrace();
    	    }
        }

    /**
     * Resets the retry budget and replaces any pending now-playing poll.
     */
    private void scheduleNowPlayingCheck(int delayMs) {
	nowPlayingRetries = 0;
	if (uiHandler != null) {
	    uiHandler.removeMessages(MSG_TRIGGER_NOW_PLAYING_UI);
	    uiHandler.sendEmptyMessageDelayed(MSG_TRIGGER_NOW_PLAYING_UI, delayMs);
	}
    }

    /**
     * Short hand refresh
     */
    private void refreshLayout() {
        // The order matters: updateOrientation sets columns and spare before loadRecentItems uses
        // them, and setupLayoutManager comes last so its span lookup and new adapter see the new
        // list.
        updateOrientation();
        loadRecentItems();
        setupLayoutManager();
    }

    /**
     * Switches the device to the source of the clicked source card.
     */
    private void handleItemClick(int position) {
    	// Reads source availability before matching, because the aux and usb_speaker cards are
    	// acted on only when sourceAvailability[2] or [3] is true.
    	synchronized (SbxCardsManager.Recent.items) {
        	refreshSourceAvailability();
    		try {
                // Legacy and other models match the card by its localized title: bluetooth
                // requests mode 0, usb_speaker mode 5 and aux_playback mode 3, all with slot 0. A
                // title that matches nothing does nothing.
                if (DeviceUtils.isLegacyModel(device.deviceType)) {
                	if (recentItems != null) {
                		String lastTitle = recentItems.get(position).getTitle();
                		if (lastTitle.equalsIgnoreCase(
                				getResources().getString(R.string.bluetooth))) {
                			setDeviceMode(0, 0);
                		} else if (sourceAvailability != null && sourceAvailability[3] == true
                				&& lastTitle.equalsIgnoreCase(
                    					getResources().getString(R.string.usb_speaker))) {
                            			setDeviceMode(5, 0);
                        } else if (sourceAvailability != null && sourceAvailability[2] == true
                        		&& lastTitle.equalsIgnoreCase(
                            			getResources().getString(R.string.aux_playback))) {
                        			setDeviceMode(3, 0);
                        }
                	}
                } else if (DeviceUtils.isAvatarModel(device.deviceType)) {
                	if (recentItems != null) {
                		// Avatar cards are matched by their urlPath key. HDMI 1 to 4 request mode
                		// 23 with slots 0 to 3, optical 1 and 2 request mode 25 with slots 0 and
                		// 1, AUX requests mode 3, RCA 24, ANDROID_TV 26, HDMI_ARC 27 and
                		// WIFI_AUDIO 28. An unknown key sends nothing.
                		String lastTitle = recentItems.get(position).getUrlPath();
                		if (lastTitle.equalsIgnoreCase("card_Bluetooth")) {
                			setDeviceMode(0, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_HDMI_1")) {
                        			setDeviceMode(23, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_HDMI_2")) {
                        			setDeviceMode(23, 1);
							} else	if (lastTitle.equalsIgnoreCase("card_HDMI_3")) {
                        			setDeviceMode(23, 2);
							} else	if (lastTitle.equalsIgnoreCase("card_HDMI_4")) {
                        			setDeviceMode(23, 3);
							} else	if (lastTitle.equalsIgnoreCase("card_AUX_1")) {
                        			setDeviceMode(3, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_OPTICAL_1")) {
                        			setDeviceMode(25, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_OPTICAL_2")) {
                        			setDeviceMode(25, 1);
							} else	if (lastTitle.equalsIgnoreCase("card_RCA")) {
                        			setDeviceMode(24, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_ANDROID_TV")) {
								setDeviceMode(26, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_HDMI_ARC")) {
								setDeviceMode(27, 0);
							} else	if (lastTitle.equalsIgnoreCase("card_WIFI_AUDIO")) {
								setDeviceMode(28, 0);
							}
                	}
                } else {
                	if (recentItems != null) {
                		String lastTitle = recentItems.get(position).getTitle();
                		if (lastTitle.equalsIgnoreCase(
                			getResources().getString(R.string.bluetooth))) {
                			setDeviceMode(0, 0);
                		} else if (sourceAvailability != null && sourceAvailability[3] == true
                				&& lastTitle.equalsIgnoreCase(
                    					getResources().getString(R.string.usb_speaker))) {
                            			setDeviceMode(5, 0);
                        } else if (sourceAvailability != null && sourceAvailability[2] == true
                        		&& lastTitle.equalsIgnoreCase(
                            			getResources().getString(R.string.aux_playback))) {
                        			setDeviceMode(3, 0);
                        }
                		
                	}
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
    }

    /**
     * Play it
     */
    private void activateItem(int position) {
        // Does nothing when disconnected. Otherwise it copies the card's fields into the fragment
        // before scheduling anything, because the playback message handlers read cardIndex,
        // itemKey, urlPath and forceReload when they run.
        if (deviceManager.isConnected()) {
	        synchronized (SbxCardsManager.Recent.items) {
				try {
		            cardIndex = recentItems.get(position).getIndex();
		            itemFlag = recentItems.get(position).getSourceIconResId();
		            itemTitle = recentItems.get(position).getTitle();
		            itemSubtitle = recentItems.get(position).getSubtitle();
		            itemValue = recentItems.get(position).getImageResId();
		
		
		            historyId = recentItems.get(position).getHistoryId();
		            itemKey = recentItems.get(position).getKey();
		
		            urlPath = recentItems.get(position).getUrlPath();
		            sourceMode = recentItems.get(position).getSource();

		            Log.debug(TAG, "urlPath : " + urlPath);
		            Log.debug(TAG, "mSource : " + sourceMode);

		            // A negative card index skips playback entirely.
		            if (cardIndex >= 0) {

		                if (DeviceUtils.isLegacyModel(device.deviceType)) {
		                    // Legacy models handle only the SD_1 and USB_1 sources. If the device
		                    // is already in that source, the same track gets a card play and
		                    // another track gets a playback check, both after 5 s and without
		                    // forcing a reload. Otherwise it forces a reload, switches mode and
		                    // checks playback 5 s later.
		                    if (sourceMode == DeviceSourceDefinition.MODES.SD_1.getValue()) {
					if (device.deviceMode == 1) {
					    forceReload = false;
					    if (cardIndex == device.trackIndex) {
						scheduleCardPlay(5000);
					    } else {
						schedulePlaybackCheck(5000);
					    		}
			    			} else {
					    forceReload = true;
					    setDeviceMode(1, 0);
					    schedulePlaybackCheck(5000);
					}
		                	} else
		                	if (sourceMode == DeviceSourceDefinition.MODES.USB_1.getValue()) {
					if (device.deviceMode == 2) {
					    forceReload = false;
					    if (cardIndex == device.trackIndex) {
						scheduleCardPlay(5000);
					    } else {
						schedulePlaybackCheck(5000);
					    }
					} else {
					    forceReload = true;
					    setDeviceMode(2, 0);
					    schedulePlaybackCheck(5000);
					}
		            }
		                } else if (DeviceUtils.isAvatarModel(device.deviceType)) {
		                    // Each avatar SD or USB slot follows the same pattern. If the device
		                    // already has that mode and slot, modeStatus equals 5 and no pending
		                    // flag is set, it plays at once. Otherwise it requests the slot if
		                    // needed and runs the wait-ready chain, which refreshes the playlist
		                    // and waits for success before playing.
		                    if (sourceMode == DeviceSourceDefinition.MODES.SD_1.getValue()) {
					if (device.deviceMode == 1) {
					    if (device.deviceModeIndex == 0) {
						// Because && short-circuits, consumePendingFlag runs, and clears the
						// slot's pending flag, only when the mode status is ready.
						if (isExpectedModeReady() && consumePendingFlag() == false) {
						    schedulePlaybackCheck(0);
						} else {
						    scheduleDeviceReady(0);
						}
					    } else {
						setDeviceMode(1, 0);
						scheduleDeviceReady(0);
					    		}
			    			} else {
						setDeviceMode(1, 0);
						scheduleDeviceReady(0);
					    	}
			    		} else if (sourceMode == DeviceSourceDefinition.MODES.SD_2.getValue()) {
					    	if (device.deviceMode == 1) {
							if (device.deviceModeIndex == 1) {
								if (isExpectedModeReady() && consumePendingFlag() == false) {
									schedulePlaybackCheck(0);
								} else {
								    	scheduleDeviceReady(0);
								}
						    } else {
								setDeviceMode(1, 1);
								scheduleDeviceReady(0);
						    	}
			    			} else {
							setDeviceMode(1, 1);
						    	scheduleDeviceReady(0);
					    	}
			    		} else if (sourceMode == DeviceSourceDefinition.MODES.SD_3.getValue()) {
					    if (device.deviceMode == 1) {
						if (device.deviceModeIndex == 2) {
						    if (isExpectedModeReady() && consumePendingFlag() == false) {
							schedulePlaybackCheck(0);
						    } else {
							scheduleDeviceReady(0);
						    }
						} else {
						    setDeviceMode(1, 2);
						    scheduleDeviceReady(0);	       
						}
					    } else {
						setDeviceMode(1, 2);
						scheduleDeviceReady(0);
					    }
			    } else if (sourceMode == DeviceSourceDefinition.MODES.SD_4.getValue()) {
					    if (device.deviceMode == 1) {
						if (device.deviceModeIndex == 3) {
						    if (isExpectedModeReady() && consumePendingFlag() == false) {
							schedulePlaybackCheck(0);
						    } else {
							scheduleDeviceReady(0);
						    }
						} else {
						    setDeviceMode(1, 3);
						    scheduleDeviceReady(0);
						}
					    } else {
						setDeviceMode(1, 3);
						scheduleDeviceReady(0);
					    }
			    } else if (sourceMode == DeviceSourceDefinition.MODES.USB_1.getValue()) {
					    if (device.deviceMode == 2) {
						if (device.deviceModeIndex == 0) {
						    if (isExpectedModeReady() && consumePendingFlag() == false) {
							schedulePlaybackCheck(0);
						    } else {
							scheduleDeviceReady(0);
						    }
						} else { 
						    setDeviceMode(2, 0);
						    scheduleDeviceReady(0);
						}
					    } else {
						setDeviceMode(2, 0);
						scheduleDeviceReady(0);
					    }
			    } else if (sourceMode == DeviceSourceDefinition.MODES.USB_2.getValue()) {
					    if (device.deviceMode == 2) {
						if (device.deviceModeIndex == 1) {
						    if (isExpectedModeReady() && consumePendingFlag() == false) {
							schedulePlaybackCheck(0);					  
						    } else {
							scheduleDeviceReady(0);
						    }
						} else {
						    setDeviceMode(2, 1);
						    scheduleDeviceReady(0);
						}
					    } else {
						setDeviceMode(2, 1);
						scheduleDeviceReady(0);
					    }
			    	}
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
        }
    }

    /**
     * True only when the device's modeStatus equals 5. A null device gives false.
     */
    private boolean isExpectedModeReady() {
	boolean isReady = false;
	try {
	    if (device != null) {
		Integer EXPECTED_MODE_READY_VALUE = Integer.valueOf("5");
		if (device.modeStatus == EXPECTED_MODE_READY_VALUE.intValue()) {
		    isReady = true;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return isReady;
    }

    /**
     * Reads and clears the pending flag of the current SD slot (0 to 3) or USB slot (0 to 1), so a
     * second call returns false until the flag is set again. Any other mode or slot returns false
     * and clears nothing.
     */
    private boolean consumePendingFlag() {
	boolean isPeding = false;
	try {
	    if (device != null) {
		if (device.deviceMode == 1) {
		    switch (device.deviceModeIndex) {
		    case 0:
			isPeding = device.sd1Pending;
			device.sd1Pending = false;
			break;
		    case 1:
			isPeding = device.sd2Pending;
			device.sd2Pending = false;
			break;
		    case 2:
			isPeding = device.sd3Pending;
			device.sd3Pending = false;
			break;
		    case 3:
			isPeding = device.sd4Pending;
			device.sd4Pending = false;
			break;
		    }
		} else if (device.deviceMode == 2) {
		    switch (device.deviceModeIndex) {
		    case 0:
			isPeding = device.usb1Pending;
			device.usb1Pending = false;
			break;
		    case 1:
			isPeding = device.usb2Pending;
			device.usb2Pending = false;
			break;
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return isPeding;
    }

	/**
	 * Looks up the recycler view in the activity's view hierarchy. It must therefore run after
	 * those views exist, as it does in onActivityCreated, before refreshLayout attaches the
	 * adapter.
	 */
	public void findViews() {
		recyclerView = (StateFulRecyclerView) getActivity().findViewById(R.id.recycler_view);
	}

	public void onSourcesChanged() {
		
	}

	/**
	 * Leaves the previous array in place when the device is disconnected. Before the first
	 * connected call it is null, so callers that index into it fall into their catch blocks.
	 * deviceManager must already be set.
	 */
	public void refreshSourceAvailability() {
		if (deviceManager.isConnected()) {
			sourceAvailability = deviceManager.getRemoteManager().getSourceAvailability();
		}
	}

	/**
	 * Handles the shuffle-all card. It copies itemValue into both shuffle-item fields of the
	 * device, then starts shuffled playback by a path that depends on the model and the current
	 * mode. Any mode not listed below gets no mode change.
	 */
	public synchronized void resumePlayback() {
		refreshSourceAvailability();
		modeReady = false;
		lastFragmentTag = PreferencesUtils.getLastMode(context);
		device.usbShuffleItem = itemValue;
	

		device.sdShuffleItem = itemValue;

		  // Legacy models request shuffle at once. In mode -1 they switch to the saved screen's
		  // source (or the other one if it is unavailable) and play immediately. In modes 1 and 2
		  // they only skip to the next track after 5 s. Modes 3, 0, 9 and 10 switch in the same
		  // way and play after 5 s, and mode 5 always switches to SD. For example, with mode 0,
		  // the USB tag and sourceAvailability[1] false, the result is setDeviceMode(1, 0) and
		  // play at 5 s.
		  if (DeviceUtils.isLegacyModel(device.deviceType)) {
		    scheduleShuffle(0);
		    if (device.deviceMode == -1) {
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
					setDeviceMode(1,0);
					schedulePlay(0);
					modeReady = true;
			    	} else {
					setDeviceMode(2,0);
					schedulePlay(0);
					modeReady = true;
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2,0);
						schedulePlay(0);
						modeReady = true;
			    	} else {
			    		setDeviceMode(1,0);
						schedulePlay(0);
						modeReady = true;
			    	}
			    } else {
			    	// When the saved screen is neither playback fragment, mode 1 is requested but
			    	// no play is scheduled.
			    	setDeviceMode(1,0);
			    	modeReady = true;
			    }
		    } else {
			if (device.deviceMode == 1) {
			    scheduleNext(5000);		    
			} else if (device.deviceMode == 2) {
			    scheduleNext(5000);		    		    
			} else if (device.deviceMode == 3) {

				if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
						setDeviceMode(1, 0);
						schedulePlay(5000); 
						modeReady = true;
			    	} else {
						setDeviceMode(2, 0);
						schedulePlay(5000); 
						modeReady = true;
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2, 0);
							schedulePlay(5000);
							modeReady = true;
			    	} else {
			    		setDeviceMode(1, 0);
							schedulePlay(5000); 
							modeReady = true;
			    	}
			    } else {
	                if (sourceAvailability[0] == true) {
			    		setDeviceMode(1, 0);
							schedulePlay(5000);
							modeReady = true; 
			    	} else {
			    		setDeviceMode(2, 0);
							schedulePlay(5000);
							modeReady = true; 
			    	}
			    }
			} else if (device.deviceMode == 5) {
			    setDeviceMode(1, 0);
					schedulePlay(5000);
					modeReady = true;
			} else if (device.deviceMode == 0) {
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
			    		setDeviceMode(1, 0);
							schedulePlay(5000);
							modeReady = true; 
			    	} else {
			    		setDeviceMode(2, 0);
							schedulePlay(5000); 
							modeReady = true;
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2, 0);
							schedulePlay(5000);
							modeReady = true;
			    	} else {
			    		setDeviceMode(1, 0);
							schedulePlay(5000); 
							modeReady = true;
			    	}
			    } else {
	                if (sourceAvailability[0] == true) {
					setDeviceMode(1, 0);
							schedulePlay(5000);
							modeReady = true; 
		    	} else {
					setDeviceMode(2, 0);
							schedulePlay(5000);
							modeReady = true; 
		    	}
	            }
			} else if (device.deviceMode == 10 || device.deviceMode == 9) {
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
			    		setDeviceMode(1, 0);
							schedulePlay(5000);
							modeReady = true; 
			    	} else {
			    		setDeviceMode(2, 0);
							schedulePlay(5000); 
							modeReady = true;
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2, 0);
							schedulePlay(5000);
							modeReady = true;
			    	} else {
			    		setDeviceMode(1, 0);
							schedulePlay(5000); 
							modeReady = true;
			    	}
			    } else {
	                if (sourceAvailability[0] == true) {
					setDeviceMode(1, 0);
							schedulePlay(5000);
							modeReady = true; 
		    	} else {
					setDeviceMode(2, 0);
							schedulePlay(5000);
							modeReady = true; 
		    	}
	            }
			}
		    }
		} else if (DeviceUtils.isAvatarModel(device.deviceType)) {
		    Log.debug(TAG, "shuffle all is avatar");
		    // Avatar models already in mode 1 or 2 start play after 100 ms unless the play state
		    // is 1, skip to the next track at 200 ms and set shuffle at 3 s. Any other mode goes
		    // through selectAvailableSource and its verify-ready chain.
		    if (device.deviceMode == 2) {
			if (device.genericPlayState != 1) {
			    schedulePlay(100);
			}
			scheduleNext(200);
			scheduleShuffle(3000);
		    } else if (device.deviceMode == 1) {
			if (device.genericPlayState != 1) {
			    schedulePlay(100);
			}
			scheduleNext(200);
			scheduleShuffle(3000);
		    } else {
				selectAvailableSource();
		    }
		} else {
		    // Models that are neither legacy nor avatar follow the same branches and delays as the
		    // legacy path above.
		    scheduleShuffle(0);
		    if (device.deviceMode == -1) {
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
					setDeviceMode(1,0);
					schedulePlay(0);
					modeReady = true;
			    	} else {
					setDeviceMode(2,0);
					schedulePlay(0);
					modeReady = true;
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2,0);
						schedulePlay(0);
						modeReady = true;
			    	} else {
			    		setDeviceMode(1,0);
						schedulePlay(0);
						modeReady = true;
			    	}
			    } else {
			    	setDeviceMode(1,0);
			    	modeReady = true;
			    }
		    } else {
			if (device.deviceMode == 1) {
			    scheduleNext(5000);
			} else if (device.deviceMode == 2) {
			    scheduleNext(5000);
			} else if (device.deviceMode == 3) {
				if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
						setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true;
			    	} else {
						setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true;
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true;
			    	} else {
			    		setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	}
			    } else {
	                if (sourceAvailability[0] == true) {
			    		setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	} else {
			    		setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	}
			    }


			} else if (device.deviceMode == 5) {
			    setDeviceMode(1, 0);
					schedulePlay(5000);
					modeReady = true; 
			} else if (device.deviceMode == 0) {
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
			    		setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true;
			    	} else {
			    		setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	} else {
			    		setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	}
			    } else {
	                if (sourceAvailability[0] == true) {
					setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true; 
		    	} else {
					setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
		    	}
	            }
			} else if (device.deviceMode == 10 || device.deviceMode == 9) {
			    if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.SDPlaybackFragment")) {
			    	if (sourceAvailability[0] == true) {
			    		setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true;
			    	} else {
			    		setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	}
			    } else if (lastFragmentTag.equalsIgnoreCase("AvatarConnect.USBPlaybackFragment")) {
			    	if (sourceAvailability[1] == true) {
			    		setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	} else {
			    		setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true; 
			    	}
			    } else {
	                if (sourceAvailability[0] == true) {
					setDeviceMode(1, 0);
						schedulePlay(5000);
							modeReady = true; 
		    	} else {
					setDeviceMode(2, 0);
						schedulePlay(5000);
							modeReady = true; 
		    	}
	            }
			}
		    }
		}
		
	}

	/**
	 * Clears any running animation on the grid; onPause calls it.
	 */
	public void stopAnimation() {
		if (recyclerView != null) {
			recyclerView.clearAnimation();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreate has stored the context, which the preference reads and refreshLayout
		// below depend on.
		super.onActivityCreated(savedInstanceState);
		Log.debug(TAG, "onActivityCreated");

		findViews();

    		registerRefreshReceiver();
		// The device manager and device are fetched here and again in onResume. The click handlers
		// and message handlers read these fields and do not look them up themselves.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		this.folderHelper = new MusicFolderHelper(getActivity(), deviceManager, device);
		connectionManager = SbxConnectionManager.getInstance(getContext());
		// Starts the now-playing poll at once. onResume schedules another one 3.5 s later, which
		// replaces this one if it is still pending.
		scheduleNowPlayingCheck(0);
		
		onSourcesChanged();
		
		// Loads the saved playback screen and slot that the shuffle card's labels and
		// selectAvailableSource start from.
		lastFragmentTag = PreferencesUtils.getLastMode(context);
		modeIndex = PreferencesUtils.getLastModeIndex(context);

        // deviceManager has already been dereferenced above, so this check never skips
        // refreshLayout once that line has run.
        if (deviceManager != null) {
        	refreshLayout();
        }

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Stores the activity as the context for preferences, list loading and the layout manager.
        // This runs before onActivityCreated.
        this.context = getActivity();
    	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the fragment layout; findViews later looks up its recycler view through the
		// activity.
		return inflater.inflate(com.fennolor.apps.avatarconnect.R.layout.fragment_recent,
				container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.debug(TAG, "onDestroy");
        // Removes every pending uiHandler message (codes 0 to 14), so no delayed play, retry or
        // button release runs after the fragment is destroyed.
        if (uiHandler != null) {
        	for (int index = 0; index < 15; index++) {
        		uiHandler.removeMessages(index);
        	}
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.debug(TAG, "onPause");
		//Release listener
		unregisterRefreshReceiver();
		// Passes the device type in single quotes and the number 50 to the history housekeeping;
		// device must be set by then.
		MusicHistoryManager.houseKeep("'" + this.device.deviceType + "'", context, 50);
		stopAnimation();
		
		// Avatar models stop discovery and cancel the now-playing poll. The try keeps a failure
		// here from breaking the pause.
		if (DeviceUtils.isAvatarModel(device.deviceType) == true) {
			try {
				connectionManager.stopLibreDiscovery(this);
				connectionWatching = false;
				
				if (uiHandler != null) {
					uiHandler.removeMessages(MSG_TRIGGER_NOW_PLAYING_UI);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.debug(TAG, "onResume");
		// Fetches the manager, device and connection manager again, because they may have changed
		// while the fragment was paused.
		deviceManager = AppServices.getInstance().getDeviceManager();
		device = deviceManager.getDevice();
		connectionManager = SbxConnectionManager.getInstance(getContext());
		this.folderHelper = new MusicFolderHelper(getActivity(), deviceManager, device);

		// Registers the receiver again after onPause removed it, then reads availability, which
		// needs deviceManager from above.
		registerRefreshReceiver();
		refreshSourceAvailability();

	// Screen-usage analytics is sent only while connected. Any Throwable is caught, so analytics
	// cannot stop the resume.
	try
        {
            if (deviceManager != null)
						if (deviceManager.isConnected()) {
							AnalyticsUtils.sendScreenUsage((SbxApplication) getActivity()
									.getApplicationContext(), "Dashboard");
						}
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
        
		
		// Discovery starts only for avatar models on Wi-Fi. connectionWatching records that
		// onPause must stop it.
		if (DeviceUtils.isAvatarModel(device.deviceType) == true) {
			if (Utils.isWifiConnected(getContext())) {
				try {
					connectionManager.startLibreDiscovery(this, false);
					connectionWatching = true;
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} 

		// Delays the now-playing poll by 3.5 s and resets its retry budget.
		scheduleNowPlayingCheck(3500);
		
	}




}
