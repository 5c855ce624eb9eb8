package com.mivorio.dev710560.app759896;

final class Audio275773$18 implements Runnable
{
	final Audio275773 owner;
	final AudioItem item;
	
	Audio275773$18( Audio275773 audio275773, AudioItem audioitem )
	{
		owner = audio275773;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// Artist, album, genre and details are always blank here. Only title and location come
		// from the item.
		owner.removeDialog(3);
		Audio275773.access$5100(owner);
		Audio275773.access$5300(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = ""; 
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoDetails = "";
        owner.infoLocation = item.location;
        Audio275773.access$4900(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
	}
}
