/*
 * Records sync-client uploads in MongoDB. It finds or creates the consolidated image for a user's
 * file path and name, saves a new revision that refers to it, and then prunes old revisions.
 * Pruning reads the user's sync policy through the same lookup that getSyncPolicyForUser exposes,
 * which goes from user to policy name to policy. The other methods look up mini clouds by name and
 * count or store RW sample file records.
 */
package com.pg.sync.service.impl;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.FileDao;
import com.pg.dao.SyncFileDao;
import com.pg.element.SyncFileElement;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class SyncUploadServiceImpl implements SyncUploadService {

	private static final Logger logger = LogManager.getLogger(SyncUploadServiceImpl.class);

	@Autowired
	private UtilService utilService;
	@Autowired
	private FileDao fileDao;
	@Autowired
	private SyncFileDao syncFileDao;
	@Autowired
	private MongoOperations mongoOperations;

	/**
	 * Returns null when the user is unknown or has no policy name, so callers must handle a
	 * missing policy.
	 */
	@Override
	public SyncPolicy getSyncPolicyForUser(int cloudId, String userName) {
		User user = utilService.getUserInfoByName(cloudId, userName);
		if (user == null || StringUtils.isEmpty(user.getSyncPolicyName())) {
			return null;
		}
		return utilService.getSyncPolicy(cloudId, user.getSyncPolicyName());
	}

	/**
	 * A sync file is one consolidated image per user, path and name; every upload adds a revision of
	 * it. With versioning on, the oldest revisions beyond the policy's maxVersions are removed.
	 */
	@Override
	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud,
			SyncFileElement syncFileElement, int miniCloudId, String deviceUUID, boolean isCompressed,
			boolean isFileInfected) {
		String userName = syncFileElement.getUserName();
		String devicePath = syncFileElement.getFileCompletePath();
		ConsolidatedImage image = fileDao.getConsolImgbyFilenameDevicepathandUsername(cloudId,
				syncFileElement.getFileName(), devicePath, userName);
		if (image == null) {
			image = new ConsolidatedImage();
			image.setId(new ObjectId());
			image.setUserName(userName);
			image.setFileName(syncFileElement.getFileName());
			image.setDevicePath(devicePath);
		}
		// Any nonzero miniCloudId marks the image as mini-cloud. On an existing image both flags
		// are overwritten by the latest upload.
		image.setMiniCloud(miniCloudId != 0);
		image.setFileInfected(isFileInfected);
		// The image is saved and holds its ObjectId before the revision that references it is
		// stored.
		mongoOperations.save(image);

		FileRevision revision = new FileRevision();
		revision.setId(new ObjectId());
		revision.setConsolidatedImage(image);
		revision.setCompressed(isCompressed);
		mongoOperations.save(revision);
		// Pruning runs after the new revision is saved, so the new revision counts among those
		// kept.
		removeRevisionsBeyondMax(cloudId, cloud, userName, image);
		return revision;
	}

	private void removeRevisionsBeyondMax(int cloudId, Cloud cloud, String userName, ConsolidatedImage image) {
		if (cloud == null || cloud.getVersioningEnabled() == 0) {
			return;
		}
		SyncPolicy syncPolicy = getSyncPolicyForUser(cloudId, userName);
		// A missing policy gives 0, which turns pruning off just as a non-positive limit does.
		int maxVersions = syncPolicy != null ? syncPolicy.getMaxVersions() : 0;
		if (maxVersions <= 0) {
			return;
		}
		// ObjectIds begin with their creation time, so ascending _id puts the oldest revisions
		// first.
		List<FileRevision> revisions = mongoOperations.find(
				Query.query(Criteria.where("consolidatedImage.$id").is(image.getId()))
						.with(Sort.by(Sort.Direction.ASC, "_id")),
				FileRevision.class);
		// With 7 revisions and maxVersions 5, i takes the values 0 and 1, so the two oldest go and
		// the newest five stay. When size is at most maxVersions, the loop does not run.
		for (int i = 0; i < revisions.size() - maxVersions; i++) {
			logger.debug("removing old revision " + revisions.get(i).getId() + " of " + image.getFileName());
			utilService.deleteRevision(cloudId, revisions.get(i));
		}
	}

	@Override
	public MiniCloud getMiniCloudByName(int cloudId, String miniCloudName) {
		if (StringUtils.isEmpty(miniCloudName)) {
			return null;
		}
		// The first mini cloud whose name matches, ignoring case, is returned. An empty or null
		// name returns null before any lookup.
		for (MiniCloud miniCloud : syncFileDao.getAllMiniClouds(cloudId)) {
			if (StringUtils.equalsIgnoreCase(miniCloud.getMiniCloudName(), miniCloudName)) {
				return miniCloud;
			}
		}
		return null;
	}

	@Override
	public long getRWSampleFilesCount(int cloudId) {
		return mongoOperations.count(new Query(), RwSampleFileInfo.class);
	}

	@Override
	public void saveRWSampleFile(int cloudId, RwSampleFileInfo rwSampleFileInfo) {
		mongoOperations.save(rwSampleFileInfo);
	}
}
