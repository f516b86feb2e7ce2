-- Package control (account database): one row per stored snapshot or patch file, status WAITING, IN_PROGRESS or FINISHED
CREATE TABLE IF NOT EXISTS #propertydb#.`da_package_creation_control` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `sessionid` BIGINT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `websiteid` INT NOT NULL,
  `file` VARCHAR(64) NOT NULL,
  `status` VARCHAR(16) NOT NULL,
  `created` DATETIME NOT NULL,
  `updated` DATETIME NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `session_file` (`websiteid`, `sessionid`, `pageviewid`, `file`),
  KEY `status_id` (`status`, `id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
