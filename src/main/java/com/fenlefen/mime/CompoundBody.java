/*
 * Keeps the child parts of a multipart body in three collections: allParts holds every part in the
 * order it was added, partsById maps Content-ID to part, and anonParts holds parts added without a
 * Content-ID. addPart puts each part in either the ID map or the anonymous list, always appends it
 * to allParts, and makes this body its parent. The read accessors call parse() before touching the
 * collections. Removal and replacement find parts by reference and have to update every collection
 * that holds the part.
 */
package com.fenlefen.mime;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class CompoundBody extends Body {
	/**
	 * Every added part appears here, anonymous or not, and getStartPart falls back to its first
	 * entry.
	 */
	private ArrayList<Body> allParts = new ArrayList<Body>();
	private ArrayList<Body> anonParts = new ArrayList<Body>();
	
	public void setStartPartID(String spi) {
		rootPartId = spi;
	}

	public Body getPart(String id) throws IOException {
		parse();
		return partsById.get(id);
	}

	public boolean removePart(String id) throws IOException {
		if (id == null)
			return false;

		Trace.debug("attempt to remove part " + id);

		Body partToRemove = partsById.remove(id);
		if (partToRemove != null) {
			Trace.debug("removed part " + partToRemove + "/" + id + " from partsById");
			removePartInternal(partToRemove);
			return true;
		}
		return false;
	}
	
	private void removePartInternal(Body partToRemove) {
		for (Body b : allParts) {
			if (b == partToRemove) {
				Trace.debug("removed part " + b + " from allParts");
				// The loop breaks right after removing, so the iterator is never advanced over a
				// changed list, which would throw ConcurrentModificationException.
				allParts.remove(b);
				break;
			}
		}
	}

	/**
	 * Removes a part either by the content ID it was added with (not the one
	 * generated for anonymous parts) or from the anonymous parts.
	 * Returns true if a part was removed.
	 */
	public boolean removePart(Body body) throws IOException {
		if (body == null)
			return false;
		// An anonymous part that getPartsByIdMap has already given an ID is found by that ID here;
		// only parts still in anonParts reach the loop below.
		if (removePart(body.getContentId()))
			return true;
		else {
			for (Body b : anonParts) {
				if (b == body) {
					Trace.debug("removed anonymous part " + b);
					anonParts.remove(b);
					removePartInternal(b);
					return true;
				}
			}		
			return false;
		}
	}

	public Body getStartPart() throws IOException {
		parse();
		if (rootPartId != null) {
			return partsById.get(rootPartId);
		}
		// With no root ID the first part added is the start part; with no parts at all, get(0)
		// throws IndexOutOfBoundsException.
		return allParts.get(0);
	}

	public int getPartsCount() throws IOException {
		parse();
		return allParts.size();
	}

	public Iterable<Body> getParts() throws IOException {
		parse();
		return allParts;
	}

	public Set<Map.Entry<String, Body>> getPartsById() throws IOException {
		return getPartsByIdMap().entrySet();
	}

	public Map<String, Body> getPartsByIdMap() throws IOException {
		parse();
		for (Body part : anonParts) {
			// Anonymous parts get their own toString() as Content-Id, are moved into the ID map
			// and leave anonParts, so each is labelled only once.
			String contentId = part.toString();
			part.getHeaders().setHeader("Content-Id", contentId);
			partsById.put(contentId, part);
		}
		anonParts.clear();
		return partsById;
	}

	private Map<String, Body> partsById = new HashMap<String, Body>();

	public void addPart(Body part) {
		ContentID id = (ContentID) part.getHeaders().getParsed(ContentID.headerParser);
		if (id != null) {
			partsById.put(id.getId(), part);
		} else {
			anonParts.add(part);
		}
		allParts.add(part);
		part.setParent(this);
	}

	public void addPart(String id, Body part) throws IOException {
		part.getHeaders().setHeader("Content-Id", new ContentID(id));
		addPart(part);
	}

	protected String rootPartId;

	public CompoundBody(com.fenlefen.mime.HeaderSet headers, ContentType ct) {
		super(headers, ct);
	}

	@Override
	public void purgeContent() {
		try {
			// Errors while disposing parts are swallowed, so purging never throws.
			if (contentAvailable()) {
				for (Body part : getParts()) {
					part.dispose();
				}
			}
		} catch (Exception ex) { }
	}
	
	public void sevenbit() throws IOException {
		for (Body b : getParts())
			b.sevenbit();
	}
	
	public void clear() {
		allParts.clear();
		anonParts.clear();
		partsById.clear();
	}
	
	public void replacePart(Body oldB, Body newB) throws IOException {
		boolean found = false;
		for (int i = 0; i != allParts.size(); i++) {
			if (allParts.get(i) == oldB) {
				allParts.set(i, newB);
				found = true;
				break;
			}
		}
		if (!found)
			throw new IOException("old part not in compound");
		// The part is either anonymous or keyed by ID, so the first match ends the update; an ID
		// entry keeps its key and only gets newB as its value.
		for (int i = 0; i != anonParts.size(); i++) {
			if (anonParts.get(i) == oldB) {
				anonParts.set(i, newB);
				return;
			}
		}
		for (Map.Entry<String, Body> entry : partsById.entrySet()) {
			if (entry.getValue() == oldB) {
				partsById.put(entry.getKey(), newB);
				return ;
			}
		}
	}
}
