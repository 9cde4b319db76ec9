/*
 * Pairs a named item with a mutable sharing descriptor and owner name, and answers two visibility
 * questions by inspecting the descriptor's granted privileges.
 */
package com.beldetia.ijc.mdif;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.capabilities.DFSharedObjectCapability;

public class SharedMItem extends MItem implements DFSharedObjectCapability {

	private DFSharing sharing;
	private String owner;
	public static final String ADMIN_USER = "admin";
	 
	SharedMItem(String name, DFSharing sharing,String owner) {
		super(name);
		this.sharing = sharing;
		this.owner=owner;
	}

	public DFSharing getSharing(DFEnvironmentRO env) {
		return sharing;
	}
	public String getOwner() {
		return this.owner;
	}
	public void setOwner(String owner) {
		this.owner=owner;
		
	}
	public void setSharing(DFSharing sharing) {
		this.sharing=sharing;
		
	}

	/**
	 * True when no privilege of any kind is granted; sharing must have been set to a non-null
	 * value, since it is dereferenced here.
	 */
	public boolean isPrivateAndHidden() {
		return sharing.getPrivileges().isEmpty();
	}

	/**
	 * True as soon as any granted privilege equals READ; other kinds are ignored, so grants with
	 * no READ among them give false here even though isPrivateAndHidden is also false.
	 */
	public boolean isSharedForReading() {
		return Iterables.any(sharing.getPrivileges(),	new Predicate<GrantedSharingPrivilege>() {
				@Override
				public boolean apply(GrantedSharingPrivilege p) {
					return SharingPrivilege.READ.equals(p.getPrivilege());
				}
			});
	}

}
