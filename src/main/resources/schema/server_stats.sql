CREATE DATABASE IF NOT EXISTS server_stats;
-- Hourly statistics per website (null = not measured)
CREATE TABLE IF NOT EXISTS server_stats.`website_stats` (
  `account` VARCHAR(64) NOT NULL,
  `websiteId` INT NOT NULL,
  `date` DATE NOT NULL,
  `hour` TINYINT NOT NULL,
  `totalSessions` BIGINT NULL,
  `totalPageviews` BIGINT NULL,
  `allowanceused` BIGINT NULL,
  `uniquePages` BIGINT NULL,
  `uniqueForms` BIGINT NULL,
  `uniqueResources` BIGINT NULL,
  `avgCompressed` DOUBLE NULL,
  `avgUncompressed` DOUBLE NULL,
  `exitCallPerc` DOUBLE NULL,
  `isPlayable` DOUBLE NULL,
  `incompleteHtml` DOUBLE NULL,
  `incompletePatch` DOUBLE NULL,
  `incompleteBase64Element` DOUBLE NULL,
  `incompleteSize` DOUBLE NULL,
  `unsupportedBrowser` DOUBLE NULL,
  `missingJourney` DOUBLE NULL,
  `maxJourneySize` DOUBLE NULL,
  `discarded_pages` DOUBLE NULL,
  `discarded_perf` DOUBLE NULL,
  `discarded_click` DOUBLE NULL,
  `discarded_scroll` DOUBLE NULL,
  `discarded_resperf` DOUBLE NULL,
  `discarded_goal` DOUBLE NULL,
  `discarded_leadinfo` DOUBLE NULL,
  `discarded_leadscore` DOUBLE NULL,
  `discarded_integration` DOUBLE NULL,
  `discarded_error` DOUBLE NULL,
  `discarded_httperror` DOUBLE NULL,
  `discarded_html` DOUBLE NULL,
  `discarded_patch` DOUBLE NULL,
  `avgProcessingDelta` DOUBLE NULL,
  `avgProcessingTime` DOUBLE NULL,
  `avgDataVersion` DOUBLE NULL,
  `scriptVersion` DOUBLE NULL,
  `missingPv` DOUBLE NULL,
  `missingData` DOUBLE NULL,
  `collectionPeriod` DOUBLE NOT NULL DEFAULT 0,
  PRIMARY KEY (`account`, `websiteId`, `date`, `hour`),
  KEY `date_hour` (`date`, `hour`),
  KEY `website_date` (`websiteId`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Processed and discarded requests per website, request type and hour (running sums of the saved deltas)
CREATE TABLE IF NOT EXISTS server_stats.`request_stats` (
  `date` DATE NOT NULL,
  `hour` TINYINT NOT NULL,
  `websiteid` INT NOT NULL,
  `type` VARCHAR(32) NOT NULL,
  `processed` INT NOT NULL DEFAULT 0,
  `discarded` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `hour`, `websiteid`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Discarded requests per website, request type, reason (ProcessorErrors name) and hour
CREATE TABLE IF NOT EXISTS server_stats.`discarded_reasons` (
  `date` DATE NOT NULL,
  `hour` TINYINT NOT NULL,
  `websiteid` INT NOT NULL,
  `type` VARCHAR(32) NOT NULL,
  `reason` VARCHAR(32) NOT NULL,
  `count` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `hour`, `websiteid`, `type`, `reason`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Retried hits per collection server, retry code and hour
CREATE TABLE IF NOT EXISTS server_stats.`retry_stats` (
  `date` DATE NOT NULL,
  `hour` TINYINT NOT NULL,
  `collectionServer` VARCHAR(64) NOT NULL,
  `retryCode` VARCHAR(64) NOT NULL,
  `count` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `hour`, `collectionServer`, `retryCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Sessions started on the generation date per account database, website, browser and version
CREATE TABLE IF NOT EXISTS server_stats.`browser_stats` (
  `date` DATE NOT NULL,
  `dbname` VARCHAR(64) NOT NULL,
  `websiteid` INT NOT NULL,
  `browser` VARCHAR(64) NOT NULL,
  `browserversion` VARCHAR(64) NOT NULL,
  `sessions` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `dbname`, `websiteid`, `browser`, `browserversion`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Page views started on the generation date per account database, website and page
CREATE TABLE IF NOT EXISTS server_stats.`page_stats` (
  `date` DATE NOT NULL,
  `dbname` VARCHAR(64) NOT NULL,
  `websiteid` INT NOT NULL,
  `pageid` INT NOT NULL,
  `pageviews` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `dbname`, `websiteid`, `pageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- Size in bytes (data and indexes) of each account database per date
CREATE TABLE IF NOT EXISTS server_stats.`account_sizes` (
  `date` DATE NOT NULL,
  `account` VARCHAR(64) NOT NULL,
  `dbname` VARCHAR(64) NOT NULL,
  `size` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `account`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
