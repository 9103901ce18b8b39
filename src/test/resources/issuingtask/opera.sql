create table opera_folio(bill_no varchar(20), phone varchar(20), block_code varchar(20), business_date date, guest_name varchar(50));
create table opera_folio_item(bill_no varchar(20), line_no int, product_code varchar(20), product_name varchar(50),
  quantity decimal(12, 2), price decimal(12, 2), amount decimal(12, 2), tax decimal(12, 2), tax_rate decimal(5, 2));
insert into opera_folio values ('F001', '13800000001', 'B01', current_date, '张三'), ('F002', '13800000002', 'B01', current_date, '李四'),
  ('F003', '13800000003', 'B02', dateadd('day', -3, current_date), '王五');
insert into opera_folio_item values ('F001', 1, 'R01', '住宿费', 2, 300.00, 600.00, 36.00, 0.06), ('F001', 2, 'C01', '餐饮费', 1, 100.00, 100.00, 6.00, 0.06),
  ('F002', 1, 'R01', '住宿费', 1, 300.00, 300.00, 18.00, 0.06), ('F003', 1, 'R01', '住宿费', 1, 300.00, 300.00, 18.00, 0.06);
