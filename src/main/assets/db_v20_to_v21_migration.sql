ALTER TABLE entry ADD COLUMN structure TEXT;
UPDATE entry SET structure = 'Tools' WHERE id IN (SELECT entry_id FROM field WHERE type = 'tool');
