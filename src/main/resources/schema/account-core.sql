-- Core tracking tables (account database): sessions, pages, page views, leads, IP data,
-- classifications, UTM values and page-view metrics.
-- Sessions: status 1 while collecting, 2 once closed by post-processing; mobile is the device
-- (0 desktop, 1 mobile, 2 tablet); journeyflags holds JourneyFlags bits
CREATE TABLE IF NOT EXISTS #propertydb#.`da_session` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `sessionid` VARCHAR(128) NULL,
  `websiteid` INT NOT NULL DEFAULT 0,
  `leadid` INT NOT NULL DEFAULT 0,
  `browserlead` VARCHAR(128) NULL,
  `visitnumber` INT NOT NULL DEFAULT 0,
  `ip` VARCHAR(45) NULL,
  `starttime` INT NOT NULL DEFAULT 0,
  `endtime` INT NOT NULL DEFAULT 0,
  `focustime` INT NOT NULL DEFAULT 0,
  `pagecount` INT NOT NULL DEFAULT 0,
  `haserror` TINYINT NOT NULL DEFAULT 0,
  `isplayable` TINYINT NOT NULL DEFAULT 0,
  `journeyflags` INT NOT NULL DEFAULT 0,
  `status` TINYINT NOT NULL DEFAULT 1,
  `mobile` TINYINT NOT NULL DEFAULT 0,
  `browser` VARCHAR(64) NULL,
  `browserversion` VARCHAR(64) NULL,
  `os` VARCHAR(64) NULL,
  `useragent` TEXT NULL,
  `timezone` SMALLINT NOT NULL DEFAULT 0,
  `country` INT NULL,
  `entrypage` INT NOT NULL DEFAULT 0,
  `entryurl` TEXT NULL,
  `referer` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `websiteid_sessionid` (`websiteid`, `sessionid`),
  KEY `websiteid_starttime` (`websiteid`, `starttime`),
  KEY `leadid` (`leadid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- File data of a session (same id): file server, versions, post-processing state and the
-- allowance, size and closing figures of the stats
CREATE TABLE IF NOT EXISTS #propertydb#.`da_session_filedata` (
  `id` BIGINT NOT NULL,
  `fileserver` VARCHAR(255) NULL,
  `websiteid` INT NOT NULL DEFAULT 0,
  `creationtime` INT NOT NULL DEFAULT 0,
  `closingtime` INT NOT NULL DEFAULT 0,
  `data_version` INT NOT NULL DEFAULT 0,
  `scriptVersion` VARCHAR(32) NULL,
  `postprocessflag` TINYINT NOT NULL DEFAULT 0,
  `pvallowanceused` INT NOT NULL DEFAULT 0,
  `gzipsize` BIGINT NOT NULL DEFAULT 0,
  `rawsize` BIGINT NOT NULL DEFAULT 0,
  `pvMissing` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `websiteid_closingtime` (`websiteid`, `closingtime`),
  KEY `closingtime` (`closingtime`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Pages: unique per website by pagehash = MD5(hostname/pagepath)
CREATE TABLE IF NOT EXISTS #propertydb#.`da_page` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `hostname` VARCHAR(255) NULL,
  `pagepath` TEXT NULL,
  `pagehash` CHAR(32) NOT NULL,
  `titleid` INT NOT NULL DEFAULT 0,
  `defaultrole` INT NOT NULL DEFAULT 0,
  `ignored` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `websiteid_pagehash` (`websiteid`, `pagehash`),
  KEY `websiteid_pagepath` (`websiteid`, `pagepath`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Page views; the index named sessionid is the one the duplicate check asks for
CREATE TABLE IF NOT EXISTS #propertydb#.`da_page_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `sessionid` BIGINT NOT NULL,
  `pageid` INT NOT NULL DEFAULT 0,
  `method` VARCHAR(16) NULL,
  `referer` TEXT NULL,
  `pagerole` INT NOT NULL DEFAULT 0,
  `browsertime` BIGINT NOT NULL DEFAULT 0,
  `starttime` INT NOT NULL DEFAULT 0,
  `endtime` INT NOT NULL DEFAULT 0,
  `conntime` INT NOT NULL DEFAULT 0,
  `downtime` INT NOT NULL DEFAULT 0,
  `rendtime` INT NOT NULL DEFAULT 0,
  `firetime` INT NOT NULL DEFAULT 0,
  `focustime` INT NOT NULL DEFAULT 0,
  `fragmentid` INT NOT NULL DEFAULT 0,
  `queryid` INT NOT NULL DEFAULT 0,
  `titleid` INT NULL,
  `journeyflags` INT NOT NULL DEFAULT 0,
  `httperror` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `sessionid` (`sessionid`, `browsertime`, `pageid`),
  KEY `pageid` (`pageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Fragments, query strings and titles of page views, unique by the MD5 of their text
CREATE TABLE IF NOT EXISTS #propertydb#.`da_page_fragment` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `fragment` TEXT NULL,
  `hash` CHAR(32) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `hash` (`hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_page_query` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `query` TEXT NULL,
  `hash` CHAR(32) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `hash` (`hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_page_title` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` TEXT NULL,
  `hash` CHAR(32) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `hash` (`hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Classifications (taxonomy column: a da_classification id) of page views
CREATE TABLE IF NOT EXISTS #propertydb#.`da_page_taxonomy` (
  `pageid` INT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `taxonomy` INT NOT NULL,
  PRIMARY KEY (`pageviewid`, `taxonomy`, `pageid`),
  KEY `pageid` (`pageid`),
  KEY `taxonomy` (`taxonomy`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Taxonomies and their classifications per website
CREATE TABLE IF NOT EXISTS #propertydb#.`da_taxonomy` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_classification` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `taxonomy` INT NOT NULL,
  `name` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `websiteid_taxonomy_name` (`websiteid`, `taxonomy`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Leads: one per website and browser lead id
CREATE TABLE IF NOT EXISTS #propertydb#.`da_lead` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `browserlead` VARCHAR(128) NOT NULL,
  `userid` VARCHAR(255) NULL,
  `sessioncount` INT NOT NULL DEFAULT 0,
  `score` INT NOT NULL DEFAULT 0,
  `leadassignee` INT NOT NULL DEFAULT 0,
  `company` INT NOT NULL DEFAULT 0,
  `companytype` VARCHAR(32) NULL,
  `contactemail` VARCHAR(255) NULL,
  `contactname` VARCHAR(255) NULL,
  `contactnumber` VARCHAR(64) NULL,
  `firstvisit` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `websiteid_browserlead` (`websiteid`, `browserlead`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- IP data per address, refreshed once a day (date); isp and company are classification ids
CREATE TABLE IF NOT EXISTS #propertydb#.`da_iptable` (
  `ip` VARCHAR(45) NOT NULL,
  `country` INT NULL,
  `isp` INT NOT NULL DEFAULT 0,
  `company` INT NULL,
  `companytype` VARCHAR(32) NULL,
  `linespeed` INT NOT NULL DEFAULT 0,
  `date` DATE NULL,
  PRIMARY KEY (`ip`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Countries by ISO code; '' is the unknown country
CREATE TABLE IF NOT EXISTS #propertydb#.`da_country` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `countrycode` VARCHAR(8) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `countrycode` (`countrycode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_channel` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- UTM values per website and type (campaign, medium, source), unique by the MD5 of the value,
-- and the values each session arrived with
CREATE TABLE IF NOT EXISTS #propertydb#.`da_utm` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `type` VARCHAR(16) NOT NULL,
  `value` TEXT NULL,
  `hash` CHAR(32) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `websiteid_type_hash` (`websiteid`, `type`, `hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_session_utm_link` (
  `id` BIGINT NOT NULL,
  `type` VARCHAR(16) NOT NULL,
  `value` INT NOT NULL,
  PRIMARY KEY (`id`, `type`),
  KEY `value` (`value`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Blocked IP addresses (created: epoch seconds)
CREATE TABLE IF NOT EXISTS #propertydb#.`da_block_ip` (
  `ip` VARCHAR(45) NOT NULL,
  `created` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`ip`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Page path rewrites per website, tried in id order
CREATE TABLE IF NOT EXISTS #propertydb#.`da_regex_path` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `pattern` TEXT NOT NULL,
  `replacement` TEXT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `websiteid` (`websiteid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Page-view metadata (same id as the page view); datacounters is an ascending comma list
CREATE TABLE IF NOT EXISTS #propertydb#.`da_pageview_metadata` (
  `id` BIGINT NOT NULL,
  `tabCounter` INT NULL,
  `pageCounter` INT NULL,
  `exitReceived` TINYINT NOT NULL DEFAULT 0,
  `missingData` TINYINT NOT NULL DEFAULT 0,
  `credits` INT NULL,
  `pagesize` BIGINT NOT NULL DEFAULT 0,
  `datacounters` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `credits` (`credits`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Retried and failed data requests of page views
CREATE TABLE IF NOT EXISTS #propertydb#.`da_pageview_retry` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `pageviewid` BIGINT NOT NULL,
  `datacounter` INT NOT NULL DEFAULT 0,
  `reason` VARCHAR(255) NULL,
  `type` VARCHAR(64) NULL,
  `size` INT NOT NULL DEFAULT 0,
  `crosspage` TINYINT NOT NULL DEFAULT 0,
  `storfailed` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `pageviewid` (`pageviewid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Behaviour metrics of page views; the metric columns are named by MetricsTypes
CREATE TABLE IF NOT EXISTS #propertydb#.`da_metrics_pageview` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `pageviewid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  `clicknumber` INT NULL,
  `firstclicktime` DOUBLE NULL,
  `firstmovetime` DOUBLE NULL,
  `firstscrolltime` DOUBLE NULL,
  `mousedistance` DOUBLE NULL,
  `scrolldistance` DOUBLE NULL,
  `avgmousespeed` DOUBLE NULL,
  `avgscrollspeed` DOUBLE NULL,
  `speedchange` DOUBLE NULL,
  `directionchanges` INT NULL,
  PRIMARY KEY (`id`),
  KEY `pageviewid` (`pageviewid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Metric percentiles per day, website, metric and device (3 = all devices), and the latest
-- ones per website, metric and device
CREATE TABLE IF NOT EXISTS #propertydb#.`da_metrics_stats` (
  `date` DATE NOT NULL,
  `websiteid` INT NOT NULL,
  `metric` VARCHAR(32) NOT NULL,
  `device` TINYINT NOT NULL,
  `lowerfirstvalue` DOUBLE NULL,
  `lowersecondvalue` DOUBLE NULL,
  `upperfirstvalue` DOUBLE NULL,
  `uppersecondvalue` DOUBLE NULL,
  `average` DOUBLE NULL,
  `median` DOUBLE NULL,
  PRIMARY KEY (`date`, `websiteid`, `metric`, `device`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_metrics_stats_latest` (
  `websiteid` INT NOT NULL,
  `metric` VARCHAR(32) NOT NULL,
  `device` TINYINT NOT NULL,
  `date` DATE NOT NULL,
  `lowerfirstvalue` DOUBLE NULL,
  `lowersecondvalue` DOUBLE NULL,
  `upperfirstvalue` DOUBLE NULL,
  `uppersecondvalue` DOUBLE NULL,
  `average` DOUBLE NULL,
  `median` DOUBLE NULL,
  PRIMARY KEY (`websiteid`, `metric`, `device`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- GetPercentile(list, percentile, count): the value at that percentile of an ascending comma
-- list of count values, the element at index FLOOR(count * percentile / 100) counted from 0
CREATE FUNCTION IF NOT EXISTS #propertydb#.`GetPercentile`(list LONGTEXT, percentile INT, cnt INT) RETURNS DOUBLE DETERMINISTIC
RETURN SUBSTRING_INDEX(SUBSTRING_INDEX(list, ',', FLOOR(cnt * percentile / 100) + 1), ',', -1);
