-- Integration and lead scoring tables (account database).
-- Adobe Target: variations by external id, and the page views that showed them
CREATE TABLE IF NOT EXISTS #propertydb#.`da_adobetarget_variation` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `variation` VARCHAR(255) NOT NULL,
  `name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `variation` (`variation`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_adobetarget_pageview` (
  `pageviewid` BIGINT NOT NULL,
  `variationid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`pageviewid`, `variationid`),
  KEY `variationid` (`variationid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Generic integration: same shape as Adobe Target
CREATE TABLE IF NOT EXISTS #propertydb#.`da_genericintegration_variation` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `variation` VARCHAR(255) NOT NULL,
  `name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `variation` (`variation`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_genericintegration_pageview` (
  `pageviewid` BIGINT NOT NULL,
  `variationid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`pageviewid`, `variationid`),
  KEY `variationid` (`variationid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- GlobalMaxer: variations kept under their external id
CREATE TABLE IF NOT EXISTS #propertydb#.`da_globalmaxer_variation` (
  `id` INT NOT NULL,
  `name` VARCHAR(255) NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_globalmaxer_pageview` (
  `pageviewid` BIGINT NOT NULL,
  `variationid` INT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`pageviewid`, `variationid`),
  KEY `variationid` (`variationid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Maxymiser: experiences by external id
CREATE TABLE IF NOT EXISTS #propertydb#.`da_maxymiser_experience` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `experienceid` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `experienceid` (`experienceid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_maxymiser_pageview` (
  `pageviewid` BIGINT NOT NULL,
  `experienceid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`pageviewid`, `experienceid`),
  KEY `experienceid` (`experienceid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Monetate: variations under their action id (the whole variation object as JSON), segments by name
CREATE TABLE IF NOT EXISTS #propertydb#.`da_monetate_variation` (
  `id` BIGINT NOT NULL,
  `data` TEXT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_monetate_pageview` (
  `pageviewid` BIGINT NOT NULL,
  `variationid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`pageviewid`, `variationid`),
  KEY `variationid` (`variationid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_monetate_segment` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS #propertydb#.`da_monetatesegment_pageview` (
  `pageviewid` BIGINT NOT NULL,
  `segmentid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`pageviewid`, `segmentid`),
  KEY `segmentid` (`segmentid`),
  KEY `sessionid` (`sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Goal types of the websites (status 0 = active); goal hits name them by id or by name
CREATE TABLE IF NOT EXISTS #propertydb#.`da_goal_type` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `name` VARCHAR(255) NOT NULL,
  `status` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `website_status_name` (`websiteid`, `status`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Accomplished goals (pageviewid 0 when a scoring rule accomplished the goal)
CREATE TABLE IF NOT EXISTS #propertydb#.`da_goal` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `sessionid` BIGINT NOT NULL,
  `browserlead` VARCHAR(128) NULL,
  `leadid` INT NOT NULL DEFAULT 0,
  `pageviewid` BIGINT NOT NULL DEFAULT 0,
  `goaltypeid` INT NOT NULL,
  `value` FLOAT NOT NULL DEFAULT 0,
  `currency` VARCHAR(64) NULL,
  `timestamp` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `sessionid` (`sessionid`),
  KEY `leadid` (`leadid`),
  KEY `goaltypeid` (`goaltypeid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Lead scoring rules: factor (pageView, goal, ...) and value, action (updateScore, accomplishGoal) and its value
CREATE TABLE IF NOT EXISTS #propertydb#.`da_leadscore_rule` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `factor` VARCHAR(32) NOT NULL,
  `value` TEXT NULL,
  `action` VARCHAR(32) NOT NULL,
  `actionValue` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `website_factor` (`websiteid`, `factor`, `id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Rules already applied to a lead (each rule is applied at most once per lead)
CREATE TABLE IF NOT EXISTS #propertydb#.`da_leadscore_mark` (
  `leadid` INT NOT NULL,
  `ruleid` INT NOT NULL,
  PRIMARY KEY (`leadid`, `ruleid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
