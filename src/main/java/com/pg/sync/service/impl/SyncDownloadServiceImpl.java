package com.pg.sync.service.impl;

public class SyncDownloadServiceImpl {
}
