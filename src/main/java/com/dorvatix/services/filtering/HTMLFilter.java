/*
 * Stores HTML snapshots for a page view, using the session, parameters and connection held in
 * inherited filter state. Post data that opens with the no-HTML code flags a journey error on the
 * page view and an incomplete-size flag on the session. Other data is charged as credits and
 * written as a snapshot, once per data counter. The session is saved in both cases, and any
 * failure is rethrown as a FilteringException.
 */
package com.dorvatix.services.filtering;

import com.dorvatix.annotations.Autowired;
import com.dorvatix.base.BinaryFlagsUtil;
import com.dorvatix.beans.AccountInfo;
import com.dorvatix.beans.DataFile;
import com.dorvatix.beans.ProcessorData;
import com.dorvatix.dao.filtering.AssetLinkDAO;
import com.dorvatix.dao.filtering.PageViewDAO;
import com.dorvatix.dao.filtering.SessionFiledataDAO;
import com.dorvatix.enums.AutowiredType;
import com.dorvatix.enums.JourneyFlags;
import com.dorvatix.services.files.FileTransferService;
import com.dorvatix.services.postprocessing.CreditsService;
import com.dorvatix.utils.ProcessorUtils;

public class HTMLFilter extends BaseHTMLFilter {
	@Autowired(type=AutowiredType.SERVICE)
	FileTransferService fileTransferService;
	@Autowired
	AssetLinkDAO assetLinkDAO;
	
	/**
	 * Compared against the start of the trimmed post data.
	 */
	private static final String NO_HTML = "413";

	public HTMLFilter(Integer threadId) {
		super(threadId);
		this.setType("html");
	}

	public HTMLFilter(FileTransferService fileTransferService, AssetLinkDAO assetLinkDAO, PageViewDAO pageViewDAO, SessionFiledataDAO sessionFileserverDAO, CreditsService creditsService) {
		super(-1);
		this.fileTransferService = fileTransferService;
		this.assetLinkDAO = assetLinkDAO;
		this.pageViewDAO = pageViewDAO;
		this.sessionFileserverDAO = sessionFileserverDAO;
		this.creditsService = creditsService;
		this.setType("html");
	}

	@Override
	public void performActions(ProcessorData data, AccountInfo account, int websiteId, Long pageViewId, DataFile dataFile) throws FilteringException {
		try {
			//Data starting with the no-HTML code marks the journey as incomplete because of its size.
			if (data.getPostData() != null && data.getPostData().trim().startsWith(NO_HTML)) {
				pageViewDAO.setJourneyError(pageViewId, c);
				checkSessionData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkSessionData.getJourneyflags(), JourneyFlags.INCOMPLETE_SIZE.getValue()));
			} else {
				// The "dc", "retryCode" and "crossPage" parameters identify the upload; when that
				// counter is already recorded, both crediting and snapshot writing are skipped.
				boolean counterAlreadyDone = multifilterService.hasDataCounter(pageViewId, ProcessorUtils.parseInt(paramsMap.get("dc")), paramsMap.get("retryCode"), paramsMap.containsKey("crossPage"),c);
				if (!counterAlreadyDone) {
					creditsService.addCreditsToPageView(checkSessionData.getId(), pageViewId, account.getProperty(websiteId).getPageviewSizeLimit(), data.getDecodedPostDataSize(), false,c);
					fileTransferService.writeSnapshot(websiteId, checkSessionData.getId(), pageViewId, data.getPostData(),c);
					//lstyle=1 marks the session as having tainted CSS
					if(paramsMap.containsKey("lstyle") && paramsMap.get("lstyle").equals("1")){
						checkSessionData.setJourneyflags(BinaryFlagsUtil.addFlagValue(checkSessionData.getJourneyflags(), JourneyFlags.TAINTED_CSS.getValue()));
					}
				}
			}
			// Runs on both branches, so the journey flags added above are stored.
			sessionDAO.save(checkSessionData,c);
		} catch (Exception ex) {
			throw new FilteringException("Error on " + this.getType() + " filtering", ex);
		}
	}
}
