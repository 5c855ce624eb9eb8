/*
 * Closes the owner's metadata progress dialog and shows a long toast that track info could not be
 * got; the resolve listener runs it directly on error.
 */
package com.mivorio.dev710560.app759896;

import android.widget.Toast;

  final class TrackInfoErrorToast implements Runnable
  {
    /**
     * param owner outer object
     */
    TrackInfoErrorToast(final Audio275781 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(Audio275781.GET_METADATA_DIALOG);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio275781 owner;    
  }
