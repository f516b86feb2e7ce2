#!/usr/bin/perl
# Writes the small GeoIP2-City.mmdb and GeoIP2-ISP.mmdb databases of this folder from the
# made-up networks below (Debian package libmaxmind-db-writer-perl). Run: perl make-mmdb.pl
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my %city = (
    '203.0.113.0/24'  => { country => { iso_code => 'GB', names => { en => 'United Kingdom' } } },
    '198.51.100.0/24' => { country => { iso_code => 'ES', names => { en => 'Spain' } } },
);
my %isp = (
    '203.0.113.0/24'  => { isp => 'Example Telecom', organization => 'Example Widgets Ltd' },
    '198.51.100.0/24' => { isp => 'Sample Broadband', organization => 'Sample Broadband' },
);

sub write_db {
    my ($file, $type, $types, $data) = @_;
    my $tree = MaxMind::DB::Writer::Tree->new(
        ip_version => 6, record_size => 24, database_type => $type, remove_reserved_networks => 0,
        languages => ['en'], description => { en => "$type test data" },
        map_key_type_callback => sub { $types->{ $_[0] } },
    );
    $tree->insert_network($_, $data->{$_}) for keys %$data;
    open my $fh, '>:raw', $file or die $!;
    $tree->write_tree($fh);
    close $fh;
}

write_db('GeoIP2-City.mmdb', 'GeoIP2-City',
    { country => 'map', iso_code => 'utf8_string', names => 'map', en => 'utf8_string' }, \%city);
write_db('GeoIP2-ISP.mmdb', 'GeoIP2-ISP',
    { isp => 'utf8_string', organization => 'utf8_string' }, \%isp);
